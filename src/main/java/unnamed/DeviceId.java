/*
 * Keeps one UUID per app install. On the first call, the single instance loads the id from private
 * shared preferences, and it creates and stores a random one when no readable id is there. Every
 * later call returns the cached value without touching preferences again.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class DeviceId
{
    private static DeviceId instance=new DeviceId();

    private UUID uuid;

    public static DeviceId getInstance() { return instance; }
    private DeviceId() { }

    public final UUID loadOrCreateUuid(Context context)
    {
        // Once uuid is cached, the context passed to later calls is ignored.
        if (uuid == null)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.mobage.shared", Context.MODE_PRIVATE);
            String uuidStr = "";

            try
            {
                // A non-string value under this key throws ClassCastException; uuidStr then stays
                // empty, and a new id is generated and written over it.
                uuidStr = sharedPreferences.getString("com.mobage.shared.uuid", "");
            }
            catch (ClassCastException e)
            {
                e.printStackTrace();
            }
            if (uuidStr.length() == 0)
            {
                uuid = UUID.randomUUID();
                // commit writes synchronously, so the new id is stored before the method returns.
                sharedPreferences.edit().putString("com.mobage.shared.uuid", uuid.toString()).commit();
            }
            else
            {
                try
                {
                    uuid = UUID.fromString(uuidStr);
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }finally {
                    // A stored string that fails to parse is replaced by a random UUID, which is
                    // stored, so the method never returns null and the id stays the same.
                    if (uuid == null) {
                        uuid = UUID.randomUUID();
                        sharedPreferences.edit().putString("com.mobage.shared.uuid", uuid.toString()).commit();
                    }
                }
            }
        }
        return uuid;
    }
}
