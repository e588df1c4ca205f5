/*
 * Builds and sends the requests that list, create, deliver and delete message queues. Each method
 * checks its arrays with ArgValidator where it validates at all. It parses caller-supplied JSON
 * strings into objects so they are embedded as nested JSON, builds a path with multiple IDs joined
 * by commas, and sends the request with the caller's callback wrapped in CookedResponseDelegate.
 * Argument and parse failures are reported through ResponseSender with a specific error code, and
 * the method returns before any request is sent. Nothing is shared between calls, so each method
 * stands alone.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final and holds only static methods.
 */
public final class MessageQueueApi {
    /**
     * メッセージキューリストの取得
     *
     * @param label
     *     取得するメッセージキューのラベル ID。null の場合、ラベルで絞り込みません。
     * @param ipp
     *     1ページあたりのデータ件数。
     * @param callback
     *     通信結果を受け取るコールバックです。
     */
    public static void getMessageQueues(
            final Integer label, final int ipp,
            ResponseListener callback) {
        // Builds the query string. For example, ipp 20 with label 3 gives
        // "/v1/message_queues?ipp=20&label=3", while a null label gives
        // "/v1/message_queues?ipp=20".
        final StringBuilder path = new StringBuilder();
        path.append("/v1/message_queues");

        path.append("?ipp=").append(ipp);
        if (label != null)
            path.append("&label=").append(label);

        SakashoRequest request = new SakashoRequest();
        request.apiPath = path.toString();
        request.sendWithPlayerId(new CookedResponseDelegate(callback));
    }

    /**
     * メッセージキューの一括登録
     *
     * @param playerIds
     *     データを配信する対象のプレイヤー ID の配列
     * @param messageJsonStr
     *     配信データの JSON 文字列
     * @param label
     *     ラベル ID。null の場合は送信しません。
     * @param expiredAt
     *     ISO8601 UTC フォーマットの有効期限日時
     * @param sendNow
     *     server_delete_flag として送信する値
     * @param callback
     *     通信結果を受け取るコールバックです。
     */
    public static void createMessageQueue(
            int[] playerIds, final String messageJsonStr, final Integer label,
            final String expiredAt, final boolean sendNow, final ResponseListener callback) {

        // A null array becomes an empty one, so the body then carries "player_ids": [] instead of
        // failing.
        if (playerIds == null)
            playerIds = new int[]{};

        // let jsonStr into json obj
        final JSONObject messageJson;
        try {
            // A null or malformed message string is reported as INVALID_MESSAGE_JSON before any
            // body is built.
            messageJson = new JSONObject(messageJsonStr);
        }
        catch (JSONException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_MESSAGE_JSON, null);
            return;
        }

        final JSONArray playerIdJsonArray = new JSONArray();
        final JSONObject json = new JSONObject();
        // Builds the body in the order player_ids, message, optional label, expired_at and
        // server_delete_flag. Any JSONException here is reported as a default error whose text
        // includes the exception message.
        try {
            for (int id : playerIds) {
                playerIdJsonArray.put(id);
            }
            json.put("player_ids", playerIdJsonArray);
            json.put("message", messageJson);

            // With a null label, the "label" key is left out entirely rather than sent as null.
            if (label != null)
                json.put("label", label.intValue());

            json.put("expired_at", expiredAt);
            json.put("server_delete_flag", sendNow);
        }
        catch (JSONException e) {
            ResponseSender.sendDefaultError(callback, "Can't build json object: " + e.getMessage());
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = "/v1/message_queues";
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(json.toString());
        request.sendWithPlayerId(new CookedResponseDelegate(callback));
    }

    /**
     * メッセージキューを配信
     *
     * @param toPlayerIds
     *     配信データの配信対象プレイヤー ID の配列
     * @param messageJsonStr
     *     配信データの JSON 文字列
     * @param label
     *     ラベル ID。null の場合は送信しません。
     * @param expiredAt
     *     ISO8601 UTC フォーマットの有効期限日時
     * @param sendNow
     *     server_delete_flag として送信する値
     * @param fromPlayerIds
     *     パスに含めるプレイヤー ID の配列
     * @param fromPlayerSaveJsonStr
     *     player_save_data として送信する JSON 文字列
     * @param cdrfToken
     *     リクエストに設定するトークン
     * @param callback
     *     通信結果を受け取るコールバックです。
     */
    public static void sendMessageQueue(
            int[] toPlayerIds, String messageJsonStr, final Integer label,
            final String expiredAt, final boolean sendNow, String[] fromPlayerIds,
            String fromPlayerSaveJsonStr, String cdrfToken, final ResponseListener callback) {
        // As in createMessageQueue, a null recipient array is sent as an empty "player_ids" array.
        if (toPlayerIds == null)
            toPlayerIds = new int[]{};

        try {
            // The sender IDs are validated before any JSON parsing. So an invalid ID array is
            // reported as INVALID_ARGUMENT even when the JSON strings are also bad.
            ArgValidator.validateStringArray(fromPlayerIds);
        }
        catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // JSONify parameters
        JSONObject messageJson;
        try {
            messageJson = new JSONObject(messageJsonStr);
        }
        catch (JSONException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_MESSAGE_JSON, null);
            return;
        }
        JSONObject fromPlayerSaveJson;
        try {
            // The save data must also be a JSON object, and a parse failure here has its own code,
            // INVALID_PLAYER_SAVE_DATA.
            fromPlayerSaveJson = new JSONObject(fromPlayerSaveJsonStr);
        }
        catch (JSONException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_PLAYER_SAVE_DATA, null);
            return;
        }

        final JSONArray toPlayerIdJsonArray = new JSONArray();
        final JSONObject json = new JSONObject();
        try {
            for (int id : toPlayerIds) {
                toPlayerIdJsonArray.put(id);
            }
            json.put("player_ids", toPlayerIdJsonArray);
            json.put("message", messageJson);

            if (label != null)
                json.put("label", label.intValue());
            json.put("expired_at", expiredAt);
            json.put("server_delete_flag", sendNow);

            // The body is the same as in createMessageQueue, plus the parsed sender save data
            // under "player_save_data".
            json.put("player_save_data", fromPlayerSaveJson);
        }
        catch (JSONException e) {
            ResponseSender.sendDefaultError(callback, "Can't build json object: " + e.getMessage());
            return;
        }

        final StringBuilder path = new StringBuilder();
        path.append("/v1/player");

        // path params
        for (int i = 0; i < fromPlayerIds.length; i++) {
            if (i == 0) {
                path.append("/").append(EncodingUtils.urlEncode(fromPlayerIds[i]));
            }
            else {
                path.append(",").append(EncodingUtils.urlEncode(fromPlayerIds[i]));
            }
        }
        path.append("/message_queues/send");

        path.append("?");
        path.append("dont_delete=true");

        SakashoRequest request = new SakashoRequest();
        request.apiPath = path.toString();
        // withCdrfToken returns request itself, with the token header added.
        SakashoRequest tokenRequest = request.withCdrfToken(cdrfToken);
        // The method, body and send are applied to the object returned by withCdrfToken, after the
        // token has been set.
        tokenRequest.httpMethod = 2;
        tokenRequest.requestBody = new CookedRequestBody(json.toString());
        tokenRequest.sendWithPlayerId(new CookedResponseDelegate(callback));
    }

    /**
     * メッセージキューの一括削除
     * @param messageQueueIds メッセージキューの ID の配列
     * @param callback 通信結果を受け取るコールバックです。
     */
    public static void deleteMessageQueues(final int[] messageQueueIds, final ResponseListener callback) {
        // argument check
        try {
            // The IDs are validated before the path is built, and an invalid array stops the call
            // with INVALID_ARGUMENT.
            ArgValidator.validateIntArray(messageQueueIds);
        }
        catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder path = new StringBuilder();
        path.append("/v1/message_queues");

        // Joins the IDs into one path segment. For example, {5,7} gives "/v1/message_queues/5,7".
        for (int i = 0; i < messageQueueIds.length; i++) {
            if (i == 0)
                path.append("/").append(messageQueueIds[i]);
            else
                path.append(",").append(messageQueueIds[i]);
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = path.toString();
        request.httpMethod = 3;
        request.sendWithPlayerId(new CookedResponseDelegate(callback));
    }

    /*
     * メッセージキューを配信
     * @param messageQueueIds メッセージキューIDの配列
     *
     * @param playerIds Path Parameter. プレイヤーIDの配列
     *
     * @param playerSaveJsonStr リクエストボディとして送信する JSON 文字列
     *
     * @param cdrfToken リクエストに設定するトークン
     *
     * @param callback Callback.
     */
    public static void sendQueuedMessages(final int[] messageQueueIds, final String[] playerIds,
            final String playerSaveJsonStr, String cdrfToken, final ResponseListener callback) {
        // argument check
        try {
            // Both arrays are checked in one try block, so either one failing gives the same
            // INVALID_ARGUMENT error.
            ArgValidator.validateIntArray(messageQueueIds);
            ArgValidator.validateStringArray(playerIds);
        }
        catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // parse player save data into json
        JSONObject json;
        try {
            // The parsed save data is the entire request body here, not a field inside a larger
            // object.
            json = new JSONObject(playerSaveJsonStr);
        }
        catch (JSONException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_PLAYER_SAVE_DATA, null);
            return;
        }

        StringBuilder path = new StringBuilder();
        path.append("/v1/player");

        // Player IDs are URL-encoded one by one and joined with commas, while queue IDs are
        // integers appended as they are. For example, players {"p1"} and queues {4,9} give
        // "/v1/player/p1/message_queues/4,9?dont_delete=true".
        for (int i = 0; i < playerIds.length; i++) {
            if (i == 0) {
                path.append("/").append(EncodingUtils.urlEncode(playerIds[i]));
            }
            else {
                path.append(",").append(EncodingUtils.urlEncode(playerIds[i]));
            }
        }
        path.append("/message_queues");

        for (int i = 0; i < messageQueueIds.length; i++) {
            if (i == 0)
                path.append("/").append(messageQueueIds[i]);
            else
                path.append(",").append(messageQueueIds[i]);
        }

        path.append("?");
        path.append("dont_delete").append("=").append("true");

        SakashoRequest request = new SakashoRequest();
        request.apiPath = path.toString();
        // As in sendMessageQueue, the method and body are set on the object that carries the
        // token.
        SakashoRequest tokenRequest = request.withCdrfToken(cdrfToken);
        tokenRequest.httpMethod = 2;
        tokenRequest.requestBody = new CookedRequestBody(json.toString());
        tokenRequest.sendWithPlayerId(new CookedResponseDelegate(callback));
    }
}
