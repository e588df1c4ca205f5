/*
 * Builds player requests: fetching, updating, deleting and searching players, and reading chosen
 * data fields. Each method turns its arguments into a path and query string on a fresh
 * SakashoRequest, sets httpMethod where the default is not used, and sends it with
 * sendWithPlayerId wrapped in CookedResponseDelegate. Argument problems reach the delegate as
 * INVALID_ARGUMENT and stop the method before any request is made. Only updatePlayer calls
 * withCdrfToken and sets a body.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * プレイヤー情報を扱うAPIです
 */
public final class PlayerApi {

    /**
     * Sakasho プレイヤーIDに対応するプレイヤーの情報を取得します
     * 
     * <p>
     * 同時に、トークン情報を一緒に取得するか選ぶことができます。
     * </p>
     * 
     * @param playerIds プレイヤーIDの文字列表現の配列
     * @param withToken トークン情報も一緒に取得するか
     * @param delegate コールバック
     */
    public static void getPlayers(final String[] playerIds, boolean withToken, ResponseListener delegate) {
        try {
            ArgValidator.validateStringArray(playerIds);
        } catch (final IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("/v1/player/").append(EncodingUtils.joinUrlEncoded(playerIds, ","));
        if (withToken) {
            // Example: {"1","2"} with withToken true gives "/v1/player/1,2?with_token=1".
            sb.append("?with_token=1");
        }

        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = sb.toString();
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * Sakasho プレイヤーIDに対応するプレイヤーの情報を更新します
     * 
     * @param playerIds プレイヤーIDの文字列表現の配列
     * @param jsonBody 送信するjson文字列
     * @param selectedInventoryIds 選択されたインベントリのID一覧
     * @param delegate コールバック
     */
    public static void updatePlayer(final String[] playerIds, final String jsonBody, boolean usePut, long[] selectedInventoryIds,
            final String cdrfToken, final ResponseListener delegate) {
        try {
            ArgValidator.validateStringArray(playerIds);
        } catch (final IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("/v1/player/").append(EncodingUtils.joinUrlEncoded(playerIds, ","));
        // The inventories segment is added only for a non-null, non-empty array, so null and {}
        // produce the same path.
        if (selectedInventoryIds != null && selectedInventoryIds.length > 0) {
            sb.append('/');
            sb.append("inventories/").append(TextCodec.joinLongs(selectedInventoryIds, ","));
        }
        // Example: playerIds {"7"} with inventory ids {1,2} give
        // "/v1/player/7/inventories/1,2?dont_delete=true"; this query is appended on every call.
        sb.append("?dont_delete=true");

        int method;
        // usePut true stores 2 and false stores 4, as in AchievementApi.saveAchievements.
        if (usePut) {
            method = 2;
        } else {
            method = 4;
        }

        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = sb.toString();
        sr.httpMethod = method;
        // withCdrfToken only adds the token header and returns sr itself, so tokenRequest is sr.
        final SakashoRequest tokenRequest = sr.withCdrfToken(cdrfToken);
        // jsonBody is neither validated nor parsed; it is sent as given.
        tokenRequest.requestBody = new CookedRequestBody(jsonBody);
        tokenRequest.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * プレイヤーデータを取得します.
     * 
     * @param playerIds プレイヤーIDの配列
     * @param dataFields 取得するデータフィールドの文字列表現
     * @param delegate コールバック
     */
    public static void getPlayerDataForIds(int[] playerIds, String[] dataFields, ResponseListener delegate) {
        StringBuilder sb = new StringBuilder();
        try {
            ArgValidator.validateIntArray(playerIds);
            ArgValidator.validateStringArray(dataFields);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        sb.append("/v1/player/");
        // Ids are joined by hand without encoding, which is enough for decimal ints. Example:
        // {3,5} with fields {"name"} give "/v1/player/3,5/name".
        for (int i = 0; i < playerIds.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(playerIds[i]);
        }
        sb.append('/').append(EncodingUtils.joinUrlEncoded(dataFields, ","));

        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = sb.toString();
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * Sakasho プレイヤー検索を行います.
     * <p>
     * 文字列検索、範囲検索、先頭一致検索のうち、ちょうど1つを指定する必要があります。<br/>
     * どれも指定しなかったり、複数指定したり、key が null の場合はエラーになります。
     * </p>
     * 
     * @param key 検索するキー
     * @param searchQuery 文字列検索する文字列
     * @param playerIdFrom 範囲検索の開始値
     * @param playerIdTo 範囲検索の終了値
     * @param uuidPrefix 先頭から一致検索する文字列
     * @param is_friend true の場合自分のフレンドのプレイヤーのみが結果に含まれるようになります
     * @param exclude_banned true の場合 BAN されたプレイヤーを結果から除外します
     * @param keyNamespaces 検索で使用するkey_namespace
     * @param sort ソート順のフラグ
     * @param page ページ
     * @param itemsPerPage 1ページの表示件数
     * @param delegate コールバック
     */
    public static void searchPlayers(String key, String searchQuery, Integer playerIdFrom, Integer playerIdTo, String uuidPrefix,
            boolean is_friend, boolean exclude_banned, String[] keyNamespaces, int sort, int page, int itemsPerPage, ResponseListener delegate) {
        StringBuilder sb = new StringBuilder();
        sb.append("/v2/player_search");
        // page and itemsPerPage go in first and are not range-checked.
        sb.append("?page=").append(page);
        sb.append("&ipp=").append(itemsPerPage);

        // Each non-null search mode adds its parameters and bumps the counter. A range counts once
        // even when only one of from and to is given.
        int searchModeCount = 0;
        if (searchQuery != null) {
            searchModeCount++;
            sb.append("&query=").append(EncodingUtils.urlEncode(searchQuery));
        }
        if (playerIdFrom != null || playerIdTo != null) {
            searchModeCount++;
            if (playerIdFrom != null)
                sb.append("&from=").append(playerIdFrom);
            if (playerIdTo != null)
                sb.append("&to=").append(playerIdTo);
        }
        if (uuidPrefix != null) {
            searchModeCount++;
            sb.append("&starts_with=").append(EncodingUtils.urlEncode(uuidPrefix));
        }

        // This check runs after the query is built, so a bad call still does the string work but
        // sends nothing. Example: query and uuidPrefix both set give a count of 2 and fail; only
        // playerIdTo set gives 1 and passes if key is non-null.
        if (key == null || searchModeCount != 1) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        if (is_friend)
            sb.append("&friend_only=1");
        if (exclude_banned)
            sb.append("&exclude_account_ban=1");
        sb.append("&key=").append(EncodingUtils.urlEncode(key));
        if (keyNamespaces != null && keyNamespaces.length > 0) {
            sb.append("&namespaces=").append(EncodingUtils.joinUrlEncoded(keyNamespaces, ","));
        }

        // Within each pair the lower bit wins: sort 3 adds only order_by_key=1, sort 10 adds
        // order_by_key=2 and order_by_updated_at=2, and sort 0 adds no ordering.
        if ((sort & 1) != 0)
            sb.append("&order_by_key=1");
        else if ((sort & 2) != 0)
            sb.append("&order_by_key=2");

        if ((sort & 4) != 0)
            sb.append("&order_by_updated_at=1");
        else if ((sort & 8) != 0)
            sb.append("&order_by_updated_at=2");

        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = sb.toString();
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * プレイヤーデータを削除します
     * 
     * @param playerIds 削除するプレイヤーIDの文字列表現の配列
     * @param delegate コールバック
     */
    public static void deletePlayers(String[] playerIds, ResponseListener delegate) {
        try {
            ArgValidator.validateStringArray(playerIds);
        } catch (final IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("/v1/player/").append(EncodingUtils.joinUrlEncoded(playerIds, ","));

        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = sb.toString();
        // Deletion uses the same path shape as getPlayers without the query, and is told apart by
        // httpMethod 3.
        sr.httpMethod = 3;
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * プレイヤーを query で検索します.
     * 
     * @param nickname 検索する文字列
     * @param delegate コールバック
     */
    public static void searchPlayersByName(String nickname, ResponseListener delegate) {
        try {
            ArgValidator.validateString(nickname);
        } catch (final IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("/v1/player");
        // Unlike searchPlayers, this needs only a validated nickname and sends no paging, key or
        // mode parameters.
        sb.append("?query=").append(EncodingUtils.urlEncode(nickname));

        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = sb.toString();
        sr.httpMethod = 0;
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }
}
