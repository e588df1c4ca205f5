/*
 * Checks the two log senders. sendLogs must check the batch size, each event id and each JSON
 * value before it posts the whole batch with device data. uploadLogs must fetch the log settings
 * once and cache them. It keeps only the labels within the player's verbosity, plus the labels
 * that are always sent, and posts them as one batch or to the single endpoint according to its
 * flag. Unknown labels, bad JSON and oversized or null input must all fail locally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import gameserver.GameServer;
import gameserver.LinkRoutes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class GameLogTest extends GameTestBase {

    /**
     * Only the id and the JSON text are set; the remaining fields keep their defaults.
     */
    private static LogEntry event(String id, String json) {
        LogEntry e = new LogEntry();
        e.eventId = id;
        e.jsonData = json;
        return e;
    }

    private static LogEntry2 log(String label, String json) {
        LogEntry2 e = new LogEntry2();
        e.label = label;
        e.jsonData = json;
        return e;
    }

    @Test
    public void sendLogsChecksCountIdsAndJsonThenSendsTheBatchWithDeviceData() throws Exception {
        createPlayerAndLogin();
        // Eleven entries are refused for their count alone, before the null entries are read.
        assertRefused(ErrorCode.TOO_MANY_LOGS, l -> HadoopLogApi.sendLogs(new LogEntry[11], l));
        // One reserved id refuses the whole batch, valid entries included.
        assertRefused(ErrorCode.INVALID_EVENT_ID, l -> HadoopLogApi.sendLogs(new LogEntry[]{event("ok", "{}"), event("_LAUNCH", "{}")}, l));
        // json_data must be a JSON object; an array is refused.
        assertRefused(ErrorCode.INVALID_JSON_DATA, l -> HadoopLogApi.sendLogs(new LogEntry[]{event("ok", "[1]")}, l));

        call(l -> HadoopLogApi.sendLogs(new LogEntry[]{event("stage_clear", "{\"stage\":3}"), event("gacha", "{}")}, l)).ok();
        GameServer.Seen seen = seen("/v1/hadoop_log/multi");
        assertEquals("POST", seen.method);
        JSONArray logs = seen.json().getJSONArray("logs");
        assertEquals(2, logs.length());
        assertEquals("stage_clear", logs.getJSONObject(0).getString("event_id"));
        // json_data arrives as a nested object, not as the original string.
        assertEquals(3, logs.getJSONObject(0).getJSONObject("json_data").getInt("stage"));
        // The device data must name the os as android.
        assertEquals("android", seen.json().getJSONObject("device_data").getString("os"));
    }

    @Test
    public void uploadLogsFiltersByTheCachedVerbositySettingsAndSendsSingleOrMulti() throws Exception {
        createPlayerAndLogin();
        // Player verbosity 2; labels: info 1, debug 3 (above the player), purchase 100 (always sent).
        call(l -> LogUploader.uploadLogs(new LogEntry2[]{log("debug", "{}"), log("info", "{\"a\":1}"), log("purchase", "{}")}, true, l)).ok();
        // This first upload fetches the settings.
        assertEquals("GET", seen("/v1/log/settings").method);
        JSONArray logs = seen("/v1/log/multi").json().getJSONArray("logs");
        assertEquals(2, logs.length());
        assertEquals("info", logs.getJSONObject(0).getString("label"));
        assertEquals(1, logs.getJSONObject(0).getJSONObject("json_data").getInt("a"));
        assertEquals("purchase", logs.getJSONObject(1).getString("label"));

        // The settings now come from the cache: a raised verbosity on the server is not seen yet.
        LinkRoutes.logSettings.put("verbosity", 3);
        GameServer.clear();
        // With false, the upload goes to /v1/log instead of /v1/log/multi.
        call(l -> LogUploader.uploadLogs(new LogEntry2[]{log("debug", "{}"), log("info", "{}"), log("purchase", "{}")}, false, l)).ok();
        JSONObject single = seen("/v1/log").json();
        assertEquals("info", single.getString("label"));
        // Empty JSON arrives as an empty json_data object.
        assertEquals(0, single.getJSONObject("json_data").length());
        // One request in all shows that no settings fetch was made.
        assertEquals(1, GameServer.requests().size());

        GameServer.clear();
        // When every log is filtered out, the call succeeds with an empty object and sends
        // nothing.
        assertEquals(0, call(l -> LogUploader.uploadLogs(new LogEntry2[]{log("debug", "{}")}, true, l)).ok().length());
        // An unknown label and JSON that is not an object are refused locally, which the zero
        // request count after these calls confirms.
        assertEquals(ErrorCode.UNKNOWN_LOG_LABEL.code, call(l -> LogUploader.uploadLogs(new LogEntry2[]{log("nope", "{}")}, true, l)).errorCode());
        assertEquals(ErrorCode.INVALID_LOG_JSON.code, call(l -> LogUploader.uploadLogs(new LogEntry2[]{log("info", "[1]")}, true, l)).errorCode());
        assertEquals(0, GameServer.requests().size());
        assertRefused(ErrorCode.TOO_MANY_LOGS, l -> LogUploader.uploadLogs(new LogEntry2[11], true, l));
        // A null array is refused with INVALID_ARGUMENT.
        assertRefused(ErrorCode.INVALID_ARGUMENT, l -> LogUploader.uploadLogs(null, true, l));
    }
}
