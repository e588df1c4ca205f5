/*
 * Checks two helpers: DeviceId's load-or-create of a UUID kept in shared preferences, and
 * SerializableCodec's encode/decode round trip. Each UUID case uses a new DeviceId made by
 * reflection, so a UUID held by an earlier instance cannot hide what the preferences now contain.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.UUID;

import org.junit.Test;

public class HelpersTest extends GameTestBase {

    /** A DeviceId as a fresh process has it (the instance keeps its UUID for the process's life). */
    private static DeviceId freshDeviceId() throws Exception {
        // The constructor is reached by reflection and made accessible, so every call gives an
        // instance that has not yet loaded a UUID.
        Constructor<DeviceId> ctor = DeviceId.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        return ctor.newInstance();
    }

    @Test
    public void deviceUuidIsReadBackCreatedOrReplaced() throws Exception {
        Context context = game.get();
        SharedPreferences prefs = context.getSharedPreferences("com.mobage.shared", 0);
        UUID stored = UUID.randomUUID();
        prefs.edit().putString("com.mobage.shared.uuid", stored.toString()).commit();
        // A valid UUID string already in the preferences comes back unchanged.
        assertEquals(stored, freshDeviceId().loadOrCreateUuid(context));

        prefs.edit().remove("com.mobage.shared.uuid").commit();
        // With the key removed, a new UUID is made and written back under the same key, as the
        // next assertion reads.
        UUID created = freshDeviceId().loadOrCreateUuid(context);
        assertEquals(created.toString(), prefs.getString("com.mobage.shared.uuid", null));

        // An unparseable stored value is not returned as is: a non-null UUID comes back that
        // differs from the one created above.
        prefs.edit().putString("com.mobage.shared.uuid", "not-a-uuid").commit();
        UUID replaced = freshDeviceId().loadOrCreateUuid(context);
        assertNotNull(replaced);
        assertNotEquals(created, replaced);
    }

    @Test
    public void serializableValueRoundTrips() {
        HashMap<String, Integer> value = new HashMap<>();
        value.put("ships", 3);
        // HashMap equality compares entries, so the decoded copy only needs the same key "ships"
        // mapped to 3.
        assertEquals(value, SerializableCodec.decode(SerializableCodec.encode(value)));
        // Base64 that is no serialized stream decodes to null.
        assertNull(SerializableCodec.decode("bm90IGEgc3RyZWFt"));
    }
}
