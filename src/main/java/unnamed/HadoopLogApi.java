package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HadoopLogApi {

    private static final String TAG = HadoopLogApi.class.getSimpleName();

    private HadoopLogApi() {}

    /**
     * ペイロードに設定した複数のアプリログを送信します。<br />
     * ペイロードの最大ログ件数は10です。<br/>
     *
     * @param logs ログ配列
     * @param listener コールバック
     *
     */
    public static void sendLogs(LogEntry[] logs, ResponseListener listener) {
        // A null array becomes empty, so a request with an empty logs array is still sent.
        if(logs == null) {
            logs = new LogEntry[0];
        }

        JSONArray logsArray = new JSONArray();

        // Validate if the number of logs is over than the max value.
        if(logs.length > 10) {
            // The count limit is checked before any entry, so 11 entries are rejected even if
            // every one is valid.
            ResponseSender.sendErrorWithMessage(listener, ErrorCode.TOO_MANY_LOGS, null);
            return;
        }

        // Validate logs if its format is correct.
        for (LogEntry log : logs) {
            // Validate LogEntry.eventId
            String eventId = log.eventId;
            // eventId must be non-empty and must not start with "_".
            if(eventId == null
                    || eventId.length() == 0
                    || eventId.startsWith("_")) {
                // One bad entry rejects the whole batch, so entries checked earlier are never
                // sent.
                ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_EVENT_ID, null);
                return; // No more logs will be added to logsArray.
            }

            // Validate LogEntry.jsonData if it is JSON format.
            String jsonData = log.jsonData;
            boolean error = false;
            // jsonData must parse as a JSON object. Null, or text such as "[1]", fails the check.
            if(jsonData == null) {
                error = true;
            } else {
                try {
                    new JSONObject(jsonData);
                } catch (JSONException e) {
                    error = true;
                }
            }

            if(error) {
                ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_JSON_DATA, null);
                return; // No more logs will be added to logsArray.
            }

            // Add logs to logsArray.
            try {
                JSONObject logObj = new JSONObject();
                JSONObject jsonDataObj = new JSONObject(log.jsonData);

                logObj.put("event_id", log.eventId);
                // json_data is nested as an object, not sent as a quoted string.
                logObj.put("json_data", jsonDataObj);

                logsArray.put(logObj);

            } catch (JSONException e) {
                // This sending log cannot be performed.
                // Move to next entry.
                continue;
            }
        }

        JSONObject requestObj = new JSONObject();
        // Device data is sent with every batch.
        JSONObject deviceData = SakashoSystem.getDeviceData();

        try {
            requestObj.put("logs", logsArray);
            requestObj.put("device_data", deviceData);
        } catch (JSONException e) {
            ResponseSender.sendDefaultError(listener, e.getMessage());
            return;
        }

        final SakashoRequest req = new SakashoRequest();
        req.apiPath = "/v1/hadoop_log/multi";
        req.httpMethod = 1;
        req.requestBody = new CookedRequestBody(requestObj.toString());
        req.send(new CookedResponseDelegate(listener, true));
    }

}
