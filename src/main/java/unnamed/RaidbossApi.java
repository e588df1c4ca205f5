/*
 * Builds JSON bodies and paths for the raid boss endpoints and sends each through a SakashoRequest
 * with the player ID, wrapping the caller's listener in a CookedResponseDelegate. Each method that
 * takes input checks it before building anything and reports problems through ResponseSender
 * without sending a request. Bad arguments give INVALID_ARGUMENT, unparsable player data gives
 * INVALID_JSON, and a JSON building failure gives a default error. Optional counts are left out of
 * the request when negative rather than rejected; damage is the exception and must be zero or
 * more.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Raidboss 用 API
 */
public final class RaidbossApi {

    /**
     * エンティティへの攻撃結果を送信します。
     * @param entityId エンティティID
     * @param damage ボスに与えたダメージ。負の値はエラー
     * @param attackPlayerCount 攻撃しているプレイヤー数
     * @param effectId エフェクトID
     * @param numberOfTimes 回数
     * @param durationSeconds 秒数
     * @param namespacesForResponse レスポンスに含める namespaces
     * @param namespacesForSave 保存する namespaces
     * @param playerSavedData 保存するプレイヤーデータのJSON文字列
     * @param usePut true の場合は method 2、false の場合は method 4 で送信
     * @param delegate API実行結果用コールバック
     */
    public static void createRaidbossEntity(int entityId, int damage, int attackPlayerCount,
            int effectId, int numberOfTimes, int durationSeconds, String[] namespacesForResponse,
            String[] namespacesForSave, String playerSavedData,
            boolean usePut, ResponseListener delegate) {

        // Validate
        try {
            // namespacesForResponse and namespacesForSave go through different validators. Either failure
            // reports INVALID_ARGUMENT before any other check.
            ArgValidator.validateNotNullStringArray(namespacesForResponse);
            ArgValidator.validateStringArray(namespacesForSave);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder path = new StringBuilder();
        // Checked after the namespace arrays; zero damage is accepted, and any negative value
        // gives INVALID_ARGUMENT.
        if (damage < 0) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        path.append("/v1/raidboss/entity");
        JSONObject playerSavedJson;
        try {
            // playerSavedData must be the text of a JSON object: {} is accepted, while text that
            // is a JSON array or not JSON at all is rejected with INVALID_JSON.
            playerSavedJson = new JSONObject(playerSavedData);
        } catch (JSONException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_JSON, null);
            return;
        }
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("entity_id", entityId);
            if (damage >= 0) {
                bodyJson.put("damage", damage);
            }
            bodyJson.put("attack_player_count", attackPlayerCount);
            bodyJson.put("effect_id", effectId);
            bodyJson.put("number_of_times", numberOfTimes);
            bodyJson.put("duration_seconds", durationSeconds);
            // Arrays are copied element by element in order, so the server sees the namespaces in
            // the order given; an empty array becomes [].
            JSONArray namespacesForResponseArray = new JSONArray();
            for (int i = 0; i < namespacesForResponse.length; i++) {
                namespacesForResponseArray.put(namespacesForResponse[i]);
            }
            bodyJson.put("namespaces_for_response", namespacesForResponseArray);
            JSONArray namespacesForSaveArray = new JSONArray();
            for (int i = 0; i < namespacesForSave.length; i++) {
                namespacesForSaveArray.put(namespacesForSave[i]);
            }
            bodyJson.put("namespaces_for_save", namespacesForSaveArray);
            // The parsed object is nested as a JSON value, not as the original string.
            bodyJson.put("player_saved_data", playerSavedJson);
        } catch (JSONException e) {
            ResponseSender.sendDefaultError(delegate, "Can't make JSON.");
            return;
        }

        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        // Both choices send the same path and body; only httpMethod differs.
        req.httpMethod = usePut ? 2 : 4;
        req.requestBody = new CookedRequestBody(bodyJson.toString());
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * 自分のレイドボスのカウント情報を取得します。
     * @param delegate API実行結果用コールバック
     */
    public static void getRaidbossCounts(ResponseListener delegate) {
        StringBuilder path = new StringBuilder()
                .append("/v1/raidboss/me/counts");

        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        req.httpMethod = 0;
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * レイドボスの作成
     * @param uniqueKey ユニークキー
     * @param delegate API実行結果用コールバック
     */
    public static void createRaidboss(String uniqueKey, ResponseListener delegate) {

        // Validate
        try {
            ArgValidator.validateString(uniqueKey);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder path = new StringBuilder()
                .append("/v1/raidboss");

        JSONObject bodyJson = new JSONObject();
        try {
            // The body is a single field, so unique_key k1 gives {"unique_key":"k1"}.
            bodyJson.put("unique_key", uniqueKey);
        } catch (JSONException e) {
            ResponseSender.sendDefaultError(delegate, "Can't make JSON.");
            return;
        }

        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        req.httpMethod = 1;
        req.requestBody = new CookedRequestBody(bodyJson.toString());
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * エンティティの受け取りを送信します。
     * @param entityId エンティティID
     * @param entityNamespaces names として送る namespaces
     * @param playerSavedData 保存するプレイヤーデータのJSON文字列
     * @param isMarkAsReceived true の場合は method 2、false の場合は method 4 で送信
     * @param delegate API実行結果用コールバック
     */
    public static void markEntityReceived(int entityId, String[] entityNamespaces,
            String playerSavedData, boolean isMarkAsReceived, ResponseListener delegate) {

        // Validate
        try {
            // Only entityNamespaces is validated here; playerSavedData is checked next by parsing
            // and gives INVALID_JSON instead.
            ArgValidator.validateStringArray(entityNamespaces);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder path = new StringBuilder()
                .append("/v1/raidboss/entity/received");

        JSONObject playerSavedJson;
        try {
            playerSavedJson = new JSONObject(playerSavedData);
        } catch (JSONException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_JSON, null);
            return;
        }
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("entity_id", entityId);
            JSONArray namespacesArray = new JSONArray();
            for (int i = 0; i < entityNamespaces.length; i++) {
                namespacesArray.put(entityNamespaces[i]);
            }
            // The namespaces go under the key names, unlike namespaces_for_response and
            // namespaces_for_save in createRaidbossEntity.
            bodyJson.put("names", namespacesArray);
            bodyJson.put("player_saved_data", playerSavedJson);
        } catch (JSONException e) {
            ResponseSender.sendDefaultError(delegate, "Can't make JSON.");
            return;
        }

        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        // As in createRaidbossEntity, the flag picks only the httpMethod; the path and body are
        // the same for both values.
        req.httpMethod = isMarkAsReceived ? 2 : 4;
        req.requestBody = new CookedRequestBody(bodyJson.toString());
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * エンティティのヘルプを要求します。
     * @param entityId エンティティID
     * @param friendPlayerCount 友達のプレイヤー数。負の値の場合は送信しません
     * @param otherPlayerCount 友達以外のプレイヤー数。負の値の場合は送信しません
     * @param otherNamespaces namespaces
     * @param searchKey 検索キー
     * @param searchNumberFrom 検索する数値の下限
     * @param searchNumberTo 検索する数値の上限
     * @param delegate API実行結果用コールバック
     */
    public static void requestEntityHelp(int entityId, int friendPlayerCount, int otherPlayerCount,
            String[] otherNamespaces, String searchKey, int searchNumberFrom, int searchNumberTo,
            ResponseListener delegate) {

        // Validate
        try {
            // otherNamespaces and searchKey are checked together, and either failing gives
            // INVALID_ARGUMENT before any body is built.
            ArgValidator.validateNotNullStringArray(otherNamespaces);
            ArgValidator.validateString(searchKey);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder path = new StringBuilder()
                .append("/v2/raidboss/entity/help");

        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("entity_id", entityId);
            // Each player count is included only when it is zero or more. For example,
            // friendPlayerCount -1 and otherPlayerCount 3 send other_player_count 3 and no
            // friend_player_count. The search range bounds are always sent as given, with no check
            // that from is at most to.
            if (friendPlayerCount >= 0) {
                bodyJson.put("friend_player_count", friendPlayerCount);
            }
            if (otherPlayerCount >= 0) {
                bodyJson.put("other_player_count", otherPlayerCount);
            }
            JSONArray namespacesArray = new JSONArray();
            for (int i = 0; i < otherNamespaces.length; i++) {
                namespacesArray.put(otherNamespaces[i]);
            }
            bodyJson.put("namespaces", namespacesArray);
            bodyJson.put("search_key", searchKey);
            bodyJson.put("search_number_from", searchNumberFrom);
            bodyJson.put("search_number_to", searchNumberTo);
        } catch (JSONException e) {
            // Reached only if org.json rejects a value; the listener then gets a default error
            // with the fixed text Can't make JSON.
            ResponseSender.sendDefaultError(delegate, "Can't make JSON.");
            return;
        }

        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        req.httpMethod = 1;
        req.requestBody = new CookedRequestBody(bodyJson.toString());
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * レイドボスを取得します。
     * @param raidbossId レイドボスID
     * @param playerCount プレイヤー数。負の値の場合は送信しません
     * @param otherNamespaces namespaces
     * @param delegate API実行結果用コールバック
     */
    public static void getRaidboss(int raidbossId, int playerCount, String[] otherNamespaces,
            ResponseListener delegate) {

        // Validate
        try {
            ArgValidator.validateNotNullStringArray(otherNamespaces);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder path = new StringBuilder();
        path.append("/v1/raidboss");
        path.append("/" + raidbossId);
        // The query separator depends on whether player_count went first. raidbossId 7,
        // playerCount 2 and namespaces a and b give /v1/raidboss/7?player_count=2&namespaces=a,b,
        // while playerCount -1 gives /v1/raidboss/7?namespaces=a,b.
        if (playerCount >= 0) {
            path.append("?player_count=").append(playerCount);
        }
        // The namespaces parameter is always appended, so this ternary must mirror the
        // player_count check above to keep exactly one question mark in the path.
        path.append(playerCount >= 0 ? "&" : "?")
                .append("namespaces=").append(EncodingUtils.joinUrlEncoded(otherNamespaces, ","));

        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        // httpMethod 0 with everything in the URL and no request body.
        req.httpMethod = 0;
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * 自分のレイドボス情報を取得します。
     * @param delegate API実行結果用コールバック
     */
    public static void getMyRaidboss(ResponseListener delegate) {
        StringBuilder path = new StringBuilder()
                .append("/v1/raidboss/me");

        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        req.httpMethod = 0;
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }
}
