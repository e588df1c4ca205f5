/*
 * Drives a two-step Facebook browser OAuth flow whose state lives in one static INSTANCE.
 * startLinkWithBrowser or startLoginWithBrowser records a flag, then fetchAuthenticateUrl stores
 * the caller's listener and asks the server for an authenticate URL with request type 0 or 1. It
 * keeps the returned temporary token and opens the URL in a browser through an ACTION_VIEW intent.
 * When the browser flow returns, linkWithFacebook or createPlayerFromFacebook sends that token
 * with the code hash and reports to the stored listener. A new start overwrites the shared fields,
 * so only one flow can be in progress at a time.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook 連携 API
 */
public final class FacebookApi {

    private static FacebookApi INSTANCE = new FacebookApi();

    private String temporaryToken;
    /**
     * Boxed Booleans: they stay null until a start call or resetTemporaryParams sets them, and
     * reset stores false rather than null.
     */
    private Boolean overwritable;
    private Boolean keepOtherPlayerDevices;
    /**
     * Set in fetchAuthenticateUrl and cleared only by clearCallback; resetTemporaryParams leaves
     * it in place, so after a reset hasTemporaryParams fails only on the token.
     */
    private ResponseListener callback;

    private FacebookApi() {
    }

    /**
     * Facebook のブラウザ用連携ユーザー認証画面を開きます。
     * @param overwritable is_overwritable として送る値
     * @param delegate 認証後のコールバック
     */
    public static void startLinkWithBrowser(boolean overwritable, ResponseListener delegate) {
        // Drops the cached facebookWithBrowser response so that a later
        // requestFacebookLinkageBrowser call fetches the linkage again instead of reusing the
        // earlier cached one.
        ResponseCache.instance.removeCached("facebookWithBrowser");
        // Only the link flow sets overwritable; linkWithFacebook later sends it as
        // is_overwritable.
        INSTANCE.overwritable = overwritable;
        fetchAuthenticateUrl(delegate, 0);
    }

    /**
     * /v2/facebook_linkage へリクエストします。
     * @param delegate コールバック
     */
    public static void getFacebookLinkage(ResponseListener delegate) {
        ResponseCache.instance.removeCached("facebookWithBrowser");
        StringBuilder path = new StringBuilder()
                .append("/v2/facebook_linkage");

        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        // Same path as the link call but with httpMethod 3 and no body; the cached linkage
        // response is cleared first here too.
        req.httpMethod = 3;
        req.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }

    /**
     * Facebookでプレイヤートークンの作成を行う。
     */
    public static void createPlayerFromFacebook(String codeHash) {
        SakashoSystem.isDebugEnabled();

        StringBuilder path = new StringBuilder()
                .append("/v2/token/facebook");

        // The OAuth result can only continue if a start call stored both the callback and the
        // temporary token. Otherwise the stored callback gets TEMPORARY_PARAMS_NOT_FOUND and the
        // flow state is reset.
        if (!INSTANCE.hasTemporaryParams()) {
            SakashoSystem.isDebugEnabled();
            StringBuilder sb = new StringBuilder();
            sb.append("[callCreatePlayerFromFacebookAfterOAuth] Temporary params are not exist. ");
            sb.append("temporary_token: ").append(INSTANCE.temporaryToken).append(", ");
            sb.append("codeHash: ").append(codeHash).append(", ");
            sb.append("delegate: ").append(INSTANCE.callback);
            ResponseSender.sendErrorWithMessage(INSTANCE.callback, ErrorCode.TEMPORARY_PARAMS_NOT_FOUND, null);
            INSTANCE.resetTemporaryParams();
            return;
        }

        // Reaching this point needs a stored callback and token. The body carries the token from
        // the authenticate-URL response, the given code hash and the keep_other_player_devices
        // flag set by startLoginWithBrowser.
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("temporary_token", INSTANCE.temporaryToken);
            bodyJson.put("code_hash", codeHash);
            bodyJson.put("keep_other_player_devices", INSTANCE.keepOtherPlayerDevices);
        } catch (JSONException e) {
            ResponseSender.sendDefaultError(INSTANCE.callback, e.getMessage());
            return;
        }
        SessionManager.loginWithFacebookV2(bodyJson, INSTANCE.callback);
        // Reset runs right after the hand-off, not when the login finishes, so the same token is
        // not sent twice; the callback stays set.
        INSTANCE.resetTemporaryParams();
    }

    /**
     * Facebook 連携
     */
    public static void linkWithFacebook(String codeHash) {

        SakashoSystem.isDebugEnabled();

        final StringBuilder path = new StringBuilder()
                .append("/v2/facebook_linkage");

        if (!INSTANCE.hasTemporaryParams()) {
            SakashoSystem.isDebugEnabled();
            StringBuilder sb = new StringBuilder();
            sb.append("[callLinkWithFacebookAfterOAuth] Temporary params are not exist. ");
            sb.append("temporary_token: ").append(INSTANCE.temporaryToken).append(", ");
            sb.append("codeHash: ").append(codeHash).append(", ");
            sb.append("delegate: ").append(INSTANCE.callback);
            ResponseSender.sendErrorWithMessage(INSTANCE.callback, ErrorCode.TEMPORARY_PARAMS_NOT_FOUND, null);
            INSTANCE.resetTemporaryParams();
            return;
        }

        // The link body holds the stored token, the given code hash and the is_overwritable flag
        // set by startLinkWithBrowser.
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("temporary_token", INSTANCE.temporaryToken);
            bodyJson.put("code_hash", codeHash);
            bodyJson.put("is_overwritable", INSTANCE.overwritable);
        } catch (JSONException e) {
            ResponseSender.sendDefaultError(INSTANCE.callback, e.getMessage());
            INSTANCE.resetTemporaryParams();
            return;
        }

        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        req.httpMethod = 1;
        req.requestBody = new CookedRequestBody(bodyJson.toString());
        // The wrapper reads INSTANCE.callback when the response arrives. If clearCallback runs
        // first, the result is dropped.
        req.sendWithPlayerId(new CookedResponseDelegate(new ResponseListener() {
            @Override
            public void onSuccess(int statusCode, ResponseHeader[] headers, byte[] body) {
                if (INSTANCE.callback != null) {
                    INSTANCE.callback.onSuccess(statusCode, headers, body);
                    INSTANCE.resetTemporaryParams();
                }
            }

            @Override
            public void onError(int statusCode, String errorCode, byte[] errorMessage) {
                if (INSTANCE.callback != null) {
                    INSTANCE.callback.onError(statusCode, errorCode, errorMessage);
                    INSTANCE.resetTemporaryParams();
                }
            }

            @Override
            public int getRetryCount() {
                // With no stored callback the wrapper asks for zero retries.
                if (INSTANCE.callback != null) {
                    return INSTANCE.callback.getRetryCount();
                }
                SakashoSystem.isDebugEnabled();
                return 0;
            }
        }));
    }

    /**
     * 一時パラメータとコールバック参照を削除する
     */
    public static void clearCallback() {
        SakashoSystem.isDebugEnabled();
        // Reset clears the token and flags but not the callback, so the callback is nulled here as
        // a separate step.
        INSTANCE.resetTemporaryParams();
        INSTANCE.callback = null;
    }

    /**
     * Facebookのブラウザ用認証画面を表示します
     * @param keepOtherPlayerDevices keep_other_player_devices として送る値
     * @param delegate 認証後のコールバック
     */
    public static void startLoginWithBrowser(boolean keepOtherPlayerDevices, ResponseListener delegate) {
        INSTANCE.keepOtherPlayerDevices = keepOtherPlayerDevices;
        fetchAuthenticateUrl(delegate, 1);
    }

    private static void fetchAuthenticateUrl(final ResponseListener delegate, int requestType) {
        // Stored before the request so that the error paths of this request and of the later
        // completion call all report to it; a second start replaces the earlier listener.
        INSTANCE.callback = delegate;

        StringBuilder path = new StringBuilder();
        path.append("/v2/facebook_linkage/authenticate_url");
        // request_type is 0 when called from startLinkWithBrowser and 1 from
        // startLoginWithBrowser.
        path.append("?request_type=").append(requestType);
        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        req.httpMethod = 0;
        req.sendWithPlayerId(new CookedResponseDelegate(new ResponseListener() {
            @Override
            public void onSuccess(int statusCode, ResponseHeader[] headers, byte[] body) {

                // On success the caller's listener is not called; it hears back only after the
                // completion call, or here on a parse failure.
                String jsonString = TextCodec.decodeUtf8(body);

                try {
                    JSONObject json = new JSONObject(jsonString);
                    // The token must be stored before the browser opens, because the completion
                    // call checks it through hasTemporaryParams.
                    INSTANCE.temporaryToken = JsonHelper.getNullableString(json,
                                                              "temporary_token");

                    // 認証URLをブラウザで開く
                    Uri uri = Uri.parse(JsonHelper.getNullableString(json,
                            "authenticate_url"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    // Opens the URL through the activity that SakashoSystem returns; the flow then
                    // continues outside this class until a completion method is called with the
                    // code hash.
                    SakashoSystem.getActivity().startActivity(intent);
                } catch (JSONException e) {
                    SakashoSystem.isDebugEnabled();
                    // A body that is not valid JSON reports INVALID_RESPONSE and clears the token,
                    // so a later completion call gets TEMPORARY_PARAMS_NOT_FOUND.
                    ResponseSender.sendErrorWithMessage(INSTANCE.callback,
                            ErrorCode.INVALID_RESPONSE, null);
                    INSTANCE.resetTemporaryParams();
                }
            }

            @Override
            public void onError(int statusCode, String errorCode, byte[] errorMessage) {
                if (INSTANCE.callback != null) {
                    INSTANCE.callback.onError(statusCode, errorCode, errorMessage);
                    INSTANCE.resetTemporaryParams();
                }
            }

            @Override
            public int getRetryCount() {
                if (INSTANCE.callback != null) {
                    return INSTANCE.callback.getRetryCount();
                }
                SakashoSystem.isDebugEnabled();
                return 0;
            }
        }));
    }

    private Boolean hasTemporaryParams() {
        // True only when both the listener and the token are set; the overwritable and
        // keepOtherPlayerDevices flags are not checked.
        return callback != null && temporaryToken != null;
    }

    private void resetTemporaryParams() {
        SakashoSystem.isDebugEnabled();
        temporaryToken = null;
        overwritable = false;
        keepOtherPlayerDevices = false;
    }

    public static void requestFacebookLinkageBrowser(ResponseListener delegate) {
        StringBuilder path = new StringBuilder()
                .append("/v2/facebook_linkage");

        SakashoRequest req = new SakashoRequest();
        req.apiPath = path.toString();
        req.httpMethod = 0;
        // Cached under the facebookWithBrowser namespace; startLinkWithBrowser and
        // getFacebookLinkage remove that entry, so the next call after either goes back to the
        // server.
        req.useCache = true;
        req.cacheNamespace = "facebookWithBrowser";
        req.sendWithPlayerId(new CookedResponseDelegate(new CommonKeyValueListener(delegate), true));
    }
}
