/*
 * Uploads a batch of at most ten log entries in two network steps. The arguments are checked
 * first, and then the log verbosity settings are fetched, which may come from a cached response.
 * Only inside that response's success handler are the entries validated, filtered by each label's
 * verbosity and posted. They go either together as one array or as the first surviving entry
 * alone. Failures reach the caller only through its callback, as an error code or the settings
 * request's own error, and the method returns without throwing.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only a static entry point, so calls share no instance state.
 */
public class LogUploader {
    private static final String TAG = LogUploader.class.getSimpleName();

    /**
     * Private, so the class cannot be instantiated from outside and is used only through
     * uploadLogs.
     */
    private LogUploader() {
    }

    /**
     * ログを一括でアップロードします。
     *
     * @param logs
     *     アップロードするログの配列。
     *     この配列の最大サイズは 10 です。
     *     あらかじめログを分割してからこのメソッドを使ってください。
     *
     * @param useMultipleApi
     *     サーバーの複数ログ一括送信 APIを呼び出す場合は true、そうでない場合は false になります。
     *     false の場合は送信対象のうち先頭のログのみが送信されます。
     *
     * @param callback
     *     アップロード処理の結果を受け取るためのコールバック。
     */
    public static void uploadLogs(LogEntry2[] logs, boolean useMultipleApi, final ResponseListener callback) {
        // argument check
        try {
            // Rejects the logs array before any request is made, so an invalid array never
            // triggers the settings fetch.
            ArgValidator.validateObjectArray(logs);
        }
        catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // Check if logs.length is within a certain range
        if (logs.length > 10) {
            // The limit is inclusive: ten entries pass, while eleven are rejected here before
            // anything is sent.
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.TOO_MANY_LOGS, null);
            return;
        }

        // Prepare callback for APIs to receive response about log verbosity settings
        ResponseListener logSettingsRequestCallback = new ResponseListener() {
            // This wrapper lets the settings request retry as often as the caller's own callback
            // asks.
            @Override
            public final int getRetryCount() {
                return callback.getRetryCount();
            }

            @Override
            public final void onSuccess(int status, ResponseHeader[] headers, byte[] body) {
                // The settings body must be a JSON object with an integer "verbosity" and an
                // object "verbosity_map" from label to integer level. A missing key or a
                // non-integer value throws JSONException, which is reported by the outer catch as
                // a parse error.
                String bodyString = TextCodec.decodeUtf8(body);

                SakashoSystem.isDebugEnabled();

                try {
                    JSONObject bodyJson = new JSONObject(bodyString);
                    int playerVerbosity = bodyJson.getInt("verbosity");

                    // check log's threshold

                    JSONObject verbosityMap = bodyJson.getJSONObject("verbosity_map");
                    // Collects the accepted entries in input order, and that order is kept in the
                    // request body.
                    List<LogEntry2> logsToSend = new ArrayList<LogEntry2>();
                    for (LogEntry2 logEntry : logs) {
                        String label = logEntry.label;
                        String jsonData = logEntry.jsonData;

                        // Each entry is checked only now, after the settings arrive. One invalid
                        // label or data string aborts the whole batch, including entries already
                        // accepted.
                        try {
                            ArgValidator.validateString(label);
                            ArgValidator.validateString(jsonData);
                        }
                        catch (IllegalArgumentException e) {
                            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
                            return;
                        }

                        // A label missing from the map aborts the whole batch rather than skipping
                        // that one entry.
                        if (!verbosityMap.has(label)) {
                            ResponseSender.sendErrorWithMessage(callback, ErrorCode.UNKNOWN_LOG_LABEL, null);
                            return;
                        }
                        int logVerbosity = verbosityMap.getInt(label);
                        // Level 100 is always sent. Any other level is sent only when the player's
                        // verbosity is at least that level. For example, a player at 2 skips a
                        // label at level 3 but sends one at level 2.
                        if (logVerbosity != 100 && playerVerbosity < logVerbosity) {
                            // Log skipped: label verbosity is above the player's verbosity
                            SakashoSystem.isDebugEnabled();
                            continue;
                        }

                        logsToSend.add(logEntry);
                    }

                    // When every entry was filtered out, no upload request is made and the else
                    // branch answers the caller directly.
                    if (logsToSend.size() > 0) {
                        // Check to use multi API or single API
                        JSONObject json;
                        String apiPath;
                        // Each branch either sets both apiPath and json for the shared request
                        // code below, or reports an error and returns.
                        if (useMultipleApi) {
                            JSONArray multiLog = new JSONArray();
                            for (LogEntry2 logEntry : logsToSend) {
                                // ログ容量チェック
                                if (TextCodec.encodeUtf8(logEntry.jsonData).length > 65536) {
                                    // The limit applies to the UTF-8 byte length of the raw data
                                    // string: 65536 bytes passes, and 65537 fails and aborts every
                                    // entry.
                                    ResponseSender.sendErrorWithMessage(callback, ErrorCode.LOG_TOO_LARGE, null);
                                    return;
                                }

                                // The data string is parsed so that it is embedded as a nested
                                // JSON object rather than a quoted string. Text that is not a JSON
                                // object yields INVALID_LOG_JSON.
                                try {
                                    JSONObject logEntryJson = new JSONObject();
                                    JSONObject logJsonData = new JSONObject(logEntry.jsonData);
                                    logEntryJson.put("label", logEntry.label);
                                    logEntryJson.put("json_data", logJsonData);
                                    multiLog.put(logEntryJson);
                                }
                                catch (JSONException e) {
                                    ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_LOG_JSON, null);
                                    return;
                                }
                            }

                            apiPath = "/v1/log/multi";
                            json = new JSONObject();
                            try {
                                json.put("logs", multiLog);
                            }
                            catch (JSONException e) {
                                ResponseSender.sendDefaultError(callback, e.getMessage());
                                return;
                            }
                        }
                        else {
                            apiPath = "/v1/log";
                            // Only the first surviving entry is sent in this mode, and the rest of
                            // logsToSend is dropped.
                            LogEntry2 logEntry = logsToSend.get(0);
                            JSONObject logEntryJsonData;
                            try {
                                logEntryJsonData = new JSONObject(logEntry.jsonData);
                            }
                            catch (JSONException e) {
                                ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_LOG_JSON, null);
                                return;
                            }

                            json = new JSONObject();
                            try {
                                json.put("label", logEntry.label);
                                json.put("json_data", logEntryJsonData);
                            }
                            catch (JSONException e) {
                                ResponseSender.sendDefaultError(callback, "System error");
                                return;
                            }
                        }

                        // The upload response goes straight to the caller's callback, bypassing
                        // the settings wrapper.
                        SakashoRequest request = new SakashoRequest();
                        request.apiPath = apiPath;
                        request.httpMethod = 1;
                        request.requestBody = new CookedRequestBody(json.toString());
                        request.sendWithPlayerId(new CookedResponseDelegate(callback));
                    }
                    else {
                        // No log passed the verbosity check, so nothing is sent
                        callback.onSuccess(status, headers, TextCodec.EMPTY_JSON_BYTES);
                    }
                }
                catch (JSONException e) {
                    // Parse error
                    ResponseSender.sendDefaultError(callback, "Can't parse response JSON or Label value not integer: "
                            + bodyString);
                }
            }

            // A settings failure is passed to the caller unchanged, so no upload is attempted.
            @Override
            public final void onError(int status, String reason, byte[] body) {
                callback.onError(status, reason, body);
            }
        };

        // Request the log verbosity settings, allowing a cached response
        SakashoRequest settingsRequest = new SakashoRequest();
        // This request starts the whole flow, and the upload happens later inside the wrapper's
        // onSuccess.
        settingsRequest.apiPath = "/v1/log/settings";
        settingsRequest.useCache = true;
        settingsRequest.cacheNamespace = "log";
        settingsRequest.sendWithPlayerId(new CookedResponseDelegate(logSettingsRequestCallback, true));
    }
}
