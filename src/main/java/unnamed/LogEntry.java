/*
 * Holds one app log entry: an event id and a payload kept as JSON text, filled from the keys
 * "eventId" and "jsonData" with null passed as each fallback.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogEntry {
	public String eventId;
	public String jsonData; // The structure identical to JSON.
	
	public final void readFromJson(JSONObject json) throws JSONException {
    	eventId = JsonHelper.getStringOrDefault(json, "eventId", null);
    	jsonData = JsonHelper.getStringOrDefault(json, "jsonData", null);
	}
}
