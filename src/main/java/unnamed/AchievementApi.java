/*
 * Builds and sends achievement requests: reading repeatable achievements, reporting repeatable
 * ones as achieved, and saving achievements for players. Every method that takes input besides the
 * delegate first checks it with ArgValidator. A failure reaches the delegate as INVALID_ARGUMENT
 * through ResponseSender, and nothing is sent. Otherwise the method fills a fresh SakashoRequest
 * with a path, an optional httpMethod value and an optional JSON body, then sends it with
 * sendWithPlayerId, wrapping the delegate in CookedResponseDelegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アチーブメントAPIを扱うクラスです。
 */
public class AchievementApi {
    private static final String TAG = AchievementApi.class.getSimpleName();

    /**
     * Private, so the class is used only through its static methods.
     */
    private AchievementApi() {
    }

    /**
     * 繰り返し達成できるアチーブメントをすべて取得するAPIです
     * 
     * @param delegate コールバック
     */
    public static void getRepeatedAchievements(ResponseListener delegate) {
        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = "/v1/repeated_achievements";
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * 指定した繰り返し達成できるアチーブメントを取得するAPIです
     * 
     * @param keys 取得するアチーブメントキー
     * @param delegate コールバック
     */
    public static void getRepeatedAchievement(String[] keys, ResponseListener delegate) {
        try {
            ArgValidator.validateStringArray(keys);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder sb = new StringBuilder();
        // Example: keys {"a","b"} give "/v1/repeated_achievements/a,b", since joinUrlEncoded
        // receives "," as the separator.
        sb.append("/v1/repeated_achievements/").append(EncodingUtils.joinUrlEncoded(keys, ","));
        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = sb.toString();
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * 繰り返し達成できるアチーブメントを達成したことをAPIサーバーに送信します。
     * 
     * @param keys 送信するアチーブメントキー
     * @param delegate コールバック
     */
    public static void postRepeatedAchievementKeys(String[] keys, ResponseListener delegate) {
        try {
            ArgValidator.validateStringArray(keys);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // The same path as getRepeatedAchievements. Unlike getRepeatedAchievement, the keys travel
        // in the JSON body under "keys" instead of the path.
        JSONObject data = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < keys.length; ++i) {
                jsonArray.put(keys[i]);
            }
            data.put("keys", jsonArray);
        } catch (JSONException e) {
            ResponseSender.sendDefaultError(delegate, "Can't make JSON.");
            return;
        }

        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = "/v1/repeated_achievements";
        // Unlike the reads above, which leave httpMethod untouched, this request stores 1 there.
        sr.httpMethod = 1;
        sr.requestBody = new CookedRequestBody(data.toString());
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * アチーブメントをAPIサーバーに保存します
     * 
     * @param keys 保存するアチーブメントキー
     * @param playerIds プレイヤーIDの文字列表現の配列
     * @param playerSavedData プレイヤーの保存データ (JSON文字列)
     * @param asReceived as_received として送信する値
     * @param delegate コールバック
     */
    public static void saveAchievements(String[] keys, String[] playerIds, String playerSavedData, boolean asReceived, boolean usePut,
            ResponseListener delegate) {
        JSONObject jsonPlayerSavedData;
        try {
            ArgValidator.validateStringArray(keys);
            ArgValidator.validateStringArray(playerIds);
            ArgValidator.validateString(playerSavedData);
            // Parsing here means text that is not a JSON object is reported as INVALID_ARGUMENT
            // before the path is built, the same result as a failed validation.
            jsonPlayerSavedData = new JSONObject(playerSavedData);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        } catch (JSONException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder sb = new StringBuilder();
        // Example: playerIds {"12","34"} give "/v2/player/12,34/achievements".
        sb.append("/v2/player/");
        sb.append(EncodingUtils.joinUrlEncoded(playerIds, ","));
        sb.append('/').append("achievements");

        int method;
        JSONObject data = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < keys.length; ++i) {
                jsonArray.put(keys[i]);
            }
            data.put("keys", jsonArray);
            // player_saved_data goes in as the parsed object, so it is sent as nested JSON rather
            // than as a quoted string; the body reads
            // {"keys":[...],"player_saved_data":{...},"as_received":true}.
            data.put("player_saved_data", jsonPlayerSavedData);
            data.put("as_received", asReceived);

            // usePut true stores 2 and false stores 4. method is assigned inside the try; because
            // the catch returns, the compiler accepts it as assigned where sr.httpMethod reads it.
            if (usePut) {
                method = 2;
            } else {
                method = 4;
            }
        } catch (JSONException e) {
            ResponseSender.sendDefaultError(delegate, "Can't make JSON.");
            return;
        }

        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = sb.toString();
        sr.httpMethod = method;
        sr.requestBody = new CookedRequestBody(data.toString());
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }
}
