/*
 * Reads and sets the current player's locale on one path, "/v1/players/@me/player_locale". Reading
 * sends httpMethod 0 with no body; setting sends httpMethod 1 with the country and language as
 * JSON.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerLocaleApi {
    /**
     * プレイヤーのロケール情報を取得します.
     * 
     * @param delegate コールバック
     */
    public static void getPlayerLocale(ResponseListener delegate) {
        StringBuilder sb = new StringBuilder().append("/v1/players/@me/player_locale");

        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = sb.toString();
        sr.httpMethod = 0;
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * プレイヤーのロケール情報を設定します.
     * 
     * @param country 国コード
     * @param language 言語コード
     * @param delegate コールバック
     */
    public static void setPlayerLocale(String country, String language, ResponseListener delegate) {
        // Both codes must pass validateString; a failure sends INVALID_ARGUMENT and no request is
        // made.
        try {
            ArgValidator.validateString(country);
            ArgValidator.validateString(language);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder sb = new StringBuilder().append("/v1/players/@me/player_locale");
        JSONObject data = new JSONObject();

        try {
            // Example: "JP" and "ja" give {"country":"JP","language":"ja"}; the codes are not
            // checked against any list.
            data.put("country", country);
            data.put("language", language);
        } catch (JSONException e) {
            ResponseSender.sendDefaultError(delegate, "Can't make JSON.");
            return;
        }

        final SakashoRequest sr = new SakashoRequest();
        sr.apiPath = sb.toString();
        sr.httpMethod = 1;
        sr.requestBody = new CookedRequestBody(data.toString());
        sr.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }
}
