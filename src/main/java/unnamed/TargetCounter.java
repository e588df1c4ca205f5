/*
 * Names which counters to read for one player in PlayerCounterApi.multiGetCounters;
 * populateFromJson fills it from an object with keys playerId and playerCounterMasterNames.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TargetCounter {
    public int playerId;
    public String[] playerCounterMasterNames;

    public final void populateFromJson(JSONObject jsonObject) throws JSONException {
        playerId = jsonObject.getInt("playerId");
        // optJSONArray yields null when the key is absent or not an array, so the names end as
        // null and replace any earlier array.
        final JSONArray jsonPlayerCounterMasterNames = jsonObject.optJSONArray("playerCounterMasterNames");
        String[] playerCounterMasterNames = null;
        if (jsonPlayerCounterMasterNames != null) {
            playerCounterMasterNames = new String[jsonPlayerCounterMasterNames.length()];
            for (int j = 0; j < playerCounterMasterNames.length; ++j) {
                playerCounterMasterNames[j] = jsonPlayerCounterMasterNames.getString(j);
            }
        }
        this.playerCounterMasterNames = playerCounterMasterNames;
    }
}
