/*
 * Runs a two-step flow that ties a player to a LINE account. The first step asks the server for an
 * authentication URL, stores the temporary token it returns in one shared instance, and opens that
 * URL in a browser. The second step is called later: it sends the stored token either to link the
 * current player or to log in through SessionManager, and the listener stored in the first step
 * receives the result. The temporary values are reset after the second step. Link state and link
 * info requests stand apart from this flow; they share only the line cache namespace, which some
 * methods clear before use.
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
 * Line アカウント連携管理
 */
public final class LineLinkage {


    /**
     * Every call writes into this one instance, so only one authentication flow can be pending at
     * a time.
     */
    private static LineLinkage instance = new LineLinkage();
    /**
     * Set by requestAuthenticateUrl and read by the after-OAuth methods. reset() leaves it in
     * place; only clearCallback sets it to null.
     */
    private ResponseListener callback;
    /**
     * Filled from the authenticate_url response. It is null until that response has been handled,
     * and again after reset().
     */
    private String temporaryToken;
    /**
     * Sent as is_overwritable when linking. It is set by authenticateForLink, and reset() sets it
     * back to false.
     */
    private Boolean overwritable;
    /**
     * Sent as keep_other_player_devices when creating a player. It is set by
     * authenticateForCreate, and reset() sets it back to false.
     */
    private Boolean keepOtherDevices;

    private LineLinkage() {
    }


    /**
     * Line アカウントと連携するためにOAuth認証を行う。
     * @param isOverwritable 連携時に上書きを許可するか。
     * @param listener 結果を受け取るリスナ。
     */
    public static void authenticateForLink(boolean isOverwritable, ResponseListener listener) {
        // Removes responses cached under the line namespace, which is the namespace
        // requestLinkInfo reads from.
        ResponseCache.instance.removeCached("line");
        instance.overwritable = isOverwritable;
        // NOTE: requestType == 0 : 連携
        requestAuthenticateUrl(listener, 0);
    }

    public static void getLinkState(final ResponseListener listener) {
        // Clears the same cache as authenticateForLink, then sends method code 3 to the link path
        // with no body.
        ResponseCache.instance.removeCached("line");
        final SakashoRequest request = new SakashoRequest();
        request.apiPath = "/v1/line_linkage";
        request.httpMethod = 3;
        request.sendWithPlayerId(new CookedResponseDelegate(listener));
    }

    /**
     * Second step of the create flow. It needs both the callback and the token from the first
     * step; if either is missing, TEMPORARY_PARAMS_NOT_FOUND goes to whatever callback is stored
     * and the temporary values are reset.
     */
    public static void createPlayerAfterOAuth() {
        SakashoSystem.isDebugEnabled();
        new StringBuilder().append("/v1/token/line");

        //Param validation
        if (!instance.hasTemporaryParams()) {
            SakashoSystem.isDebugEnabled();
            new StringBuilder("[callCreatePlayerFromLineAfterOAuth] Temporary params are not exist. temporary_token: ")
                    .append(instance.temporaryToken).append(", delegate: ").append(instance.callback);
            ResponseSender.sendErrorWithMessage(instance.callback, ErrorCode.TEMPORARY_PARAMS_NOT_FOUND, null);
            instance.reset();
            return;
        }

        // keepOtherDevices comes from authenticateForCreate.
        final JSONObject params = new JSONObject();
        try {
            params.put("temporary_token", instance.temporaryToken);
            params.put("keep_other_player_devices", instance.keepOtherDevices);
        } catch (final JSONException e) {
            ResponseSender.sendDefaultError(instance.callback, e.getMessage());
            return;
        }

        // The login result goes to the stored callback. reset() runs as soon as the login call
        // returns, so the temporary values are cleared before any response arrives.
        SessionManager.loginWithLine(params, instance.callback);
        instance.reset();
    }
    /**
     * Second step of the link flow: the stored token and overwrite flag are posted as a JSON body,
     * using method code 1, to the link path.
     */
    public static void linkWithLineAfterOAuth() {
        SakashoSystem.isDebugEnabled();
        final StringBuilder apiPathBuilder = new StringBuilder().append("/v1/line_linkage");

        //Param validation
        if (!instance.hasTemporaryParams()) {
            SakashoSystem.isDebugEnabled();
            new StringBuilder("[callLinkWithLineAfterOAuth] Temporary params are not exist. temporary_token: ")
                    .append(instance.temporaryToken).append(", delegate: ").append(instance.callback);
            ResponseSender.sendErrorWithMessage(instance.callback, ErrorCode.TEMPORARY_PARAMS_NOT_FOUND, null);
            instance.reset();
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("temporary_token", instance.temporaryToken);
            params.put("is_overwritable", instance.overwritable);
        } catch (final JSONException e) {
            ResponseSender.sendDefaultError(instance.callback, e.getMessage());
            instance.reset();
            return;
        }

        final SakashoRequest request = new SakashoRequest();
        request.apiPath = apiPathBuilder.toString();
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(params.toString());
        // The wrapper looks up instance.callback when the response arrives instead of keeping a
        // listener of its own. It delivers and resets only if a callback is stored at that moment.
        request.sendWithPlayerId(new CookedResponseDelegate(new ResponseListener() {
            @Override
            public final void onSuccess(final int nStatusCode,
                                        final ResponseHeader[] headers, final byte[] body) {
                if (instance.callback != null) {
                    instance.callback.onSuccess(nStatusCode, headers, body);
                    instance.reset();
                }
            }

            @Override
            public final void onError(final int nStatusCode,
                                      final String eCode, final byte[] body) {
                if (instance.callback != null) {
                    instance.callback.onError(nStatusCode, eCode, body);
                    instance.reset();
                }
            }

            @Override
            public final int getRetryCount() {
                // With no stored callback, the retry count is zero.
                if (instance.callback != null) {
                    return instance.callback.getRetryCount();
                }
                SakashoSystem.isDebugEnabled();
                return 0;
            }
        }));
    }

    /**
     * clearCallback is the only method that sets callback to null. After it runs, wrappers that
     * check for a null callback skip delivery.
     */
    public static void clearCallback() {
        SakashoSystem.isDebugEnabled();
        new StringBuilder("Call clearCallback ").append(instance.callback);
        instance.reset();
        instance.callback = null;
    }
    /**
     * Stores the devices flag, then starts the same URL request with request type 1. Unlike
     * authenticateForLink, it does not clear the line cache.
     */
    public static void authenticateForCreate(boolean keepOtherDevices, ResponseListener listener) {
        instance.keepOtherDevices = keepOtherDevices;
        // NOTE : requestType == 1 : 新規作成
        requestAuthenticateUrl(listener, 1);
    }


    /**
     * Line アカウントで直接ログインするため，またはLineアカウントを連携するための authenticate_url を取得し、ブラウザで開く。<br/>
     * @param listener 結果を受け取るリスナ
     * @param requestType 0: 連携, 1: 新規作成
     */
    private static void requestAuthenticateUrl(final ResponseListener listener, int requestType) {
        // The listener is stored before the request is sent, so it is in place both for errors
        // from this request and for the later after-OAuth call.
        instance.callback = listener;

        StringBuilder apiPathBuilder = new StringBuilder();
        apiPathBuilder.append("/v1/line_linkage/authenticate_url");
        apiPathBuilder.append("?request_type=").append(requestType);

        final SakashoRequest request = new SakashoRequest();
        request.apiPath = apiPathBuilder.toString();
        request.httpMethod = 0;

        request.sendWithPlayerId(new CookedResponseDelegate(new ResponseListener() {
            @Override
            public final void onSuccess(final int nStatusCode, final ResponseHeader[] headers, final byte[] body) {
                // On success nothing is passed to the callback; the flow goes on only when the app
                // calls one of the after-OAuth methods. If temporary_token is missing, null is
                // stored, and hasTemporaryParams later fails.
                final String response = TextCodec.decodeUtf8(body);
                try {
                    JSONObject resultJSON = new JSONObject(response);
                    instance.temporaryToken = JsonHelper.getNullableString(resultJSON, "temporary_token");

                    // The URL is opened with an ACTION_VIEW intent started from the activity
                    // returned by SakashoSystem.getActivity().
                    final Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(JsonHelper.getNullableString(resultJSON, "authenticate_url")));
                    SakashoSystem.getActivity().startActivity(intent);


                } catch (final JSONException e) {
                    SakashoSystem.isDebugEnabled();
                    new StringBuilder("Invalid JSON: ").append(response);
                    // Malformed JSON is reported as INVALID_RESPONSE, and the temporary values are
                    // cleared, which ends the flow.
                    ResponseSender.sendErrorWithMessage(instance.callback,
                            ErrorCode.INVALID_RESPONSE, null);
                    instance.reset();
                }
            }

            @Override
            public final void onError(final int nStatusCode, final String eCode,
                                      final byte[] body) {
                if (instance.callback != null) {
                    instance.callback.onError(nStatusCode, eCode, body);
                    instance.reset();
                }
            }

            @Override
            public final int getRetryCount() {
                if (instance.callback != null) {
                    return instance.callback.getRetryCount();
                }
                SakashoSystem.isDebugEnabled();
                return 0;
            }
        }));

    }

    private Boolean hasTemporaryParams() {
        // Needs both the listener from the first step and the token from its response. The
        // overwrite and devices flags are not checked.
        return callback != null && temporaryToken != null;
    }
    /**
     * Clears the token and both flags but leaves callback in place.
     */
    private void reset() {
        SakashoSystem.isDebugEnabled();
        temporaryToken = null;
        overwritable = false;
        keepOtherDevices = false;
    }
    /**
     * May be answered from the cache under the line namespace, which authenticateForLink and
     * getLinkState clear. The response is passed through CommonKeyValueListener before it reaches
     * the caller's listener.
     */
    public static void requestLinkInfo(final ResponseListener listener) {
        final SakashoRequest request = new SakashoRequest();
        request.apiPath = "/v1/line_linkage";
        request.httpMethod = 0;

        request.useCache = true;
        request.cacheNamespace = "line";

        request.sendWithPlayerId(
                new CookedResponseDelegate(new CommonKeyValueListener(listener), true));
    }
}
