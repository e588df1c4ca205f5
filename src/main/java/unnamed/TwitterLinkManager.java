/*
 * Runs the two-step Twitter sign-in that either links the current player or creates a player,
 * keeping the state between steps in one static singleton. A start call records the caller's
 * listener and a flag. requestAuthenticateUrl then fetches an authenticate URL with an oauth token
 * and a temporary token, and opens that URL in an external browser. A later call to
 * createPlayerAfterOAuth or linkWithTwitterAfterOAuth needs the listener and both tokens, sends
 * them with the recorded flag, and clears the tokens and flags. unlinkTwitter and
 * getTwitterLinkage are single requests that touch none of this state.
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

public final class TwitterLinkManager {

    /**
     * Created when the class loads. Every static method reads and writes this one instance, so
     * only one sign-in flow is pending at a time.
     */
    private static TwitterLinkManager INSTANCE = new TwitterLinkManager();

    /**
     * Set by requestAuthenticateUrl and kept through clearTemporaryParams; only clearCallback
     * resets it to null.
     */
    private ResponseListener callback;
    /**
     * These boxed flags start as null and become false once clearTemporaryParams runs. The link
     * step sends isOverwritable, and the create step sends keepOtherPlayerDevices.
     */
    private Boolean isOverwritable;
    private Boolean keepOtherPlayerDevices;
    /**
     * Both tokens come from the authenticate-URL reply and must be non-null for either after-OAuth
     * step to go ahead.
     */
    private String temporaryToken;
    private String oauthToken;

    private TwitterLinkManager() {}


    /* 連携させる系 */

    public static void startLinkWithTwitter(boolean isOverwritable, ResponseListener delegate) {
        ServiceRegistry.INSTANCE.checkAvailable("twitter");
        // The flag is stored before the URL request so it is still there when
        // linkWithTwitterAfterOAuth builds its body.
        INSTANCE.isOverwritable = isOverwritable ;
        // request_type 0: 連携
        requestAuthenticateUrl(delegate, 0);
    }


    /* twitter連携解除 */

    public static void unlinkTwitter(ResponseListener delegate) {
        ServiceRegistry.INSTANCE.checkAvailable("twitter");
        SakashoRequest request = new SakashoRequest();
        request.apiPath = "/v1/twitter_linkage";
        request.httpMethod = 3; // DELETE
        request.sendWithPlayerId(new CookedResponseDelegate(delegate));
    }


    /* Twitterで新規登録系 */

    public static void createPlayerAfterOAuth() {
        SakashoSystem.isDebugEnabled();
        // Fails with TEMPORARY_PARAMS_NOT_FOUND when the listener or either token is missing, for
        // example when no authenticate-URL reply has been stored since the last clear.
        if (!INSTANCE.hasTemporaryParams()) {
            SakashoSystem.isDebugEnabled();
            new StringBuilder("[callCreatePlayerFromTwitterAfterOAuth] Temporary params are not exist. temporary_token: ")
                    .append(INSTANCE.temporaryToken)
                    .append(", oauth_token: ").append(INSTANCE.oauthToken)
                    .append(", delegate: ").append(INSTANCE.callback);
            // The error goes to whatever listener is stored, and the tokens and flags are cleared
            // either way.
            ResponseSender.sendErrorWithMessage(INSTANCE.callback, ErrorCode.TEMPORARY_PARAMS_NOT_FOUND, null);
            INSTANCE.clearTemporaryParams();
            return ;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("temporary_token", INSTANCE.temporaryToken);
            body.put("oauth_token", INSTANCE.oauthToken);
            body.put("keep_other_player_devices", INSTANCE.keepOtherPlayerDevices);
        } catch (JSONException exception) {
            ResponseSender.sendDefaultError(INSTANCE.callback, exception.getMessage());
            return ;
        }

        // Login is handed to SessionManager with the stored listener, and the tokens are cleared
        // right after that hand-off rather than when a reply arrives, unlike in the link step.
        SessionManager.loginWithTwitter(body, INSTANCE.callback);
        INSTANCE.clearTemporaryParams();
    }


    /* 連携させる系2 */

    public static void linkWithTwitterAfterOAuth() {
        SakashoSystem.isDebugEnabled();
        if (!INSTANCE.hasTemporaryParams()) {
            SakashoSystem.isDebugEnabled();
            new StringBuilder("[callLinkWithTwitterAfterOAuth] Temporary params are not exist. temporary_token: ")
                    .append(INSTANCE.temporaryToken)
                    .append(", oauth_token: ").append(INSTANCE.oauthToken)
                    .append(", delegate: ").append(INSTANCE.callback);
            ResponseSender.sendErrorWithMessage(INSTANCE.callback, ErrorCode.TEMPORARY_PARAMS_NOT_FOUND, null);
            INSTANCE.clearTemporaryParams();
            return ;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("temporary_token", INSTANCE.temporaryToken);
            body.put("oauth_token", INSTANCE.oauthToken);
            // The link body carries is_overwritable, where the create body carries
            // keep_other_player_devices.
            body.put("is_overwritable", INSTANCE.isOverwritable);
        } catch (JSONException exception) {
            ResponseSender.sendDefaultError(INSTANCE.callback, exception.getMessage());
            INSTANCE.clearTemporaryParams();
            return ;
        }

        SakashoRequest request = new SakashoRequest();
        request.apiPath = "/v1/twitter_linkage";
        request.httpMethod = 1; // POST
        request.requestBody = new CookedRequestBody(body.toString());
        // The stored listener is read when the reply arrives, not captured now, so a clearCallback
        // before the reply means nobody is notified. Tokens are cleared only when a listener was
        // there to receive the result.
        request.sendWithPlayerId(new CookedResponseDelegate(new ResponseListener() {
            @Override
            public void onSuccess(int status, ResponseHeader[] headers, byte[] body) {
                if (INSTANCE.callback != null) {
                    INSTANCE.callback.onSuccess(status, headers, body);
                    INSTANCE.clearTemporaryParams();
                }
            }

            @Override
            public void onError(int status, String message, byte[] body) {
                if (INSTANCE.callback != null) {
                    INSTANCE.callback.onError(status, message, body);
                    INSTANCE.clearTemporaryParams();
                }
            }

            @Override
            public int getRetryCount() {
                // With no listener left, the request is given a retry count of 0.
                if (INSTANCE.callback != null) {
                    return INSTANCE.callback.getRetryCount();
                } else {
                    SakashoSystem.isDebugEnabled();
                    return 0;
                }
            }
        }));
    }


    /* コールバッククリア */

    public static void clearCallback() {
        // Drops the listener as well as the tokens and flags, which abandons any pending flow; a
        // later after-OAuth call then fails its check.
        SakashoSystem.isDebugEnabled();
        new StringBuilder("Call clearCallback ").append(INSTANCE.callback);
        INSTANCE.clearTemporaryParams();
        INSTANCE.callback = null;
    }


    /* Twitterでプレイヤー作成の認証開始 */

   public static void startCreatePlayerWithTwitter(boolean isMoveFromOtherPlayer, ResponseListener delegate) {
       // Same flow as startLinkWithTwitter but with request_type 1, and the recorded flag is
       // keepOtherPlayerDevices.
       INSTANCE.keepOtherPlayerDevices = isMoveFromOtherPlayer;
       // request_type 1: プレイヤー作成
       requestAuthenticateUrl(delegate, 1);
   }


    /* twitterの認証URL取得 */

   private static void requestAuthenticateUrl(ResponseListener delegate, int requestType) {
       // Storing the listener first means a second start call replaces it, and every later step
       // reports to the newest listener.
       INSTANCE.callback = delegate;
       final StringBuilder url = new StringBuilder();
       url.append("/v1/twitter_linkage/authenticate_url");
       url.append("?request_type=").append(requestType);

       SakashoRequest request = new SakashoRequest();
       request.apiPath = url.toString();
       request.httpMethod = 0; // GET
       request.sendWithPlayerId(new CookedResponseDelegate(new ResponseListener() {
           @Override
           public void onSuccess(int status, ResponseHeader[] headers, byte[] body) {
               String responseString = TextCodec.decodeUtf8(body);
               try {
                   JSONObject json = new JSONObject(responseString);

                   // On success the listener is not called. The tokens are only stored for the
                   // after-OAuth step, and the visible effect here is the browser opening.
                   INSTANCE.oauthToken = JsonHelper.getNullableString(json, "oauth_token");
                   INSTANCE.temporaryToken = JsonHelper.getNullableString(json, "temporary_token");
                   String authenticateUrl = JsonHelper.getNullableString(json, "authenticate_url");

                   // intentで外部ブラウザ起動
                   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authenticateUrl));
                   SakashoSystem.getActivity().startActivity(intent);

               } catch (JSONException exception) {
                   SakashoSystem.isDebugEnabled();
                   new StringBuilder("Invalid JSON: ").append(responseString);
                   // A reply that is not valid JSON becomes INVALID_JSON on the stored listener
                   // and discards any tokens.
                   ResponseSender.sendErrorWithMessage(INSTANCE.callback, ErrorCode.INVALID_JSON, null);
                   INSTANCE.clearTemporaryParams();
               }
           }

           @Override
           public void onError(int status, String message, byte[] body) {
               // Request errors are forwarded only while a listener is stored, and in that case
               // the tokens are cleared too.
               if (INSTANCE.callback != null) {
                   INSTANCE.callback.onError(status, message, body);
                   INSTANCE.clearTemporaryParams();
               }
           }

           @Override
           public int getRetryCount() {
               if (INSTANCE.callback != null) {
                   return INSTANCE.callback.getRetryCount();
               } else {
                   SakashoSystem.isDebugEnabled();
                   return 0;
               }
           }
       }));
    }


    /* 一時パラメータの確認と消去 */

   private Boolean hasTemporaryParams() {
       // All three must be non-null. The flags are not checked because they are sent as they are.
       return INSTANCE.callback != null && INSTANCE.oauthToken != null && INSTANCE.temporaryToken != null;
   }

   /**
    * Leaves callback untouched so the listener can still receive the result of the step that
    * called this.
    */
   private void clearTemporaryParams() {
       SakashoSystem.isDebugEnabled();
       INSTANCE.oauthToken = null;
       INSTANCE.temporaryToken = null;
       INSTANCE.isOverwritable = false;
       INSTANCE.keepOtherPlayerDevices = false;
   }


    /* 連携されているかみる系 */
    public static void getTwitterLinkage(ResponseListener delegate) {
        // Reads the linkage status without touching the sign-in state. The reply may come from the
        // "twitter" cache namespace and passes through CommonKeyValueListener before it reaches
        // delegate.
        final StringBuilder url = new StringBuilder();
        url.append("/v1/twitter_linkage");

        SakashoRequest request = new SakashoRequest();
        request.apiPath = url.toString();
        request.httpMethod = 0; // GET

        request.useCache = true;
        request.cacheNamespace = "twitter";

        request.sendWithPlayerId(new CookedResponseDelegate(new CommonKeyValueListener(delegate), true));
    }
}
