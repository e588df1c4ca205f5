/*
 * Reads the player's invite code and redeems a given one, both on /v1/invite_code. Redemption
 * sends {"invite_code": ...} with method code 2 and reports a JSON build failure to the listener.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class InviteCodeApi {
	
	public static void getInviteCode(final ResponseListener listener) {
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = "/v1/invite_code";
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void redeemInviteCode(String inviteCode, final ResponseListener listener) {
		final JSONObject requestBody = new JSONObject();
        try {
        	// inviteCode is not validated; the string goes into the body as given.
        	requestBody.put("invite_code", inviteCode);
        } catch(JSONException e) {
            ResponseSender.sendDefaultError(listener, "System error");
        	return;
        }
		
        final SakashoRequest req = new SakashoRequest();
		req.apiPath = "/v1/invite_code";
		req.httpMethod = 2;
		req.requestBody = new CookedRequestBody(requestBody.toString());
		req.send(new CookedResponseDelegate(listener));
	}
}
