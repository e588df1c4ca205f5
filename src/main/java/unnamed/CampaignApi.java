/*
 * Builds and sends campaign requests: the campaign list, a single campaign, serial code redemption
 * and a lookup by names. Each sends one SakashoRequest whose response reaches the listener through
 * a CookedResponseDelegate. Only getCampaignNames validates its input; the other methods put their
 * numbers straight into the path or body.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class CampaignApi {
	
	public static void getCampaigns(int page, int ipp, final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/campaign");
    	// page=2 and ipp=20 give /v1/campaign?page=2&ipp=20; neither value is range-checked here.
    	urlBuilder.append("?page=").append(page);
    	urlBuilder.append("&ipp=").append(ipp);
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void getCampaign(int campaignId, final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/campaign");
		urlBuilder.append('/').append(campaignId);
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void redeemSerialCode(int campaignId, String serialCode, int serialCodeGroupId, final ResponseListener listener) {
		final StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append("/v1/campaign");
		urlBuilder.append('/').append(campaignId);
		
		final JSONObject requestObj = new JSONObject();
		try {
			requestObj.put("serial_code", serialCode);
			requestObj.put("serial_code_group_id", serialCodeGroupId);
		} catch (JSONException e) {
			// Unlike the other methods, a JSON failure here is thrown to the caller instead of
			// being reported to the listener.
			throw new RuntimeException("System error", e);
		}
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = urlBuilder.toString();
		// Sends to the same path as getCampaign; method code 2 and a body holding the serial code
		// and group id set it apart.
		req.httpMethod = 2;
		req.requestBody = new CookedRequestBody(requestObj.toString());
		req.send(new CookedResponseDelegate(listener));
	}
	
	public static void getCampaignNames(String[] names, final ResponseListener listener) {
		try {
			ArgValidator.validateStringArray(names);
		} catch (IllegalArgumentException e) {
			ResponseSender.sendErrorWithMessage(listener, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}
		// A rejected array has already returned above, so only validated names are joined with a
		// comma separator into the last path segment.
		final String namesParam = EncodingUtils.joinUrlEncoded(names, ",");
		
		final SakashoRequest req = new SakashoRequest();
		req.apiPath = "/v1/campaign/names/" + namesParam;
		req.send(new CookedResponseDelegate(listener));
	}
}
