/*
 * Links, unlinks and reads the account's Facebook linkage, all on the /v1/facebook_linkage path
 * with a different method code for each operation. Linking sends the token in a JSON body, caches
 * the response under the "facebook" namespace and wraps the listener in a CommonKeyValueListener.
 * Unlinking first removes that namespace from ResponseCache.instance and then sends the request.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLinkApi 
{
	private static final String TAG = FacebookLinkApi.class.getSimpleName();

	private FacebookLinkApi() { }

	/**
	 * ユーザのアカウントにfacebook連携を行う。
	 * @param facebookToken ログインしたfacebookトークン
	 * @param isOverwritable プレイヤーIDが既に他のプレイヤーIDにリンクされていた場合、上書きするかどうか。
	 * @param listener 結果を受け取るリスナ
	 */
	public static void linkFacebook(final String facebookToken, final boolean isOverwritable, final ResponseListener listener) {
		final JSONObject content = new JSONObject();
		try {
			// An invalid token is reported as INVALID_ARGUMENT and no request is made.
			ArgValidator.validateString(facebookToken);
		} catch (IllegalArgumentException ex) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		try {
			content.put("access_token", facebookToken);
			content.put("is_overwritable", isOverwritable);
		} catch (JSONException e) {
			ResponseSender.sendDefaultError(listener, "Can't create JSON");
			return;
		}
		

		final SakashoRequest req = new SakashoRequest();
		req.apiPath = "/v1/facebook_linkage";
		req.httpMethod = 1;
		req.requestBody = new CookedRequestBody(content.toString());
        req.useCache = true;
        // This namespace is the same one unlinkFacebook passes to removeCached, which ties the
        // cached link response to the unlink.
        req.cacheNamespace = "facebook";
		// Only the link call wraps the listener in CommonKeyValueListener; unlink and read pass it
		// through directly.
		req.send(new CookedResponseDelegate(new CommonKeyValueListener(listener), true));
	}
	
	/**
	 * ユーザのアカウントへのfacebook連携の解除を行う。
	 * @param listener 結果を受け取るリスナ
	 */
	public static void unlinkFacebook(final ResponseListener listener) {
		// Clear cache
        ResponseCache.instance.removeCached("facebook");
		
        // Connect to server
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = "/v1/facebook_linkage";
		// Method code 3 on the same path as link and read selects the unlink.
		req.httpMethod = 3;
		req.send(new CookedResponseDelegate(listener));
	}
	
	/**
	 * ユーザのアカウントへのfacebook連携の情報を取得する。
	 * @param listener 結果を受け取るリスナ
	 */
	public static void getFacebookLink(final ResponseListener listener) {
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = "/v1/facebook_linkage";
		req.send(new CookedResponseDelegate(listener));
	}

}
