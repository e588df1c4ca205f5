/*
 * Sends a push device token to the server's device_token endpoint. Registration puts the token in
 * a JSON body, and unregistration appends it to the path instead. Both methods check the token
 * first and report any failure to the listener rather than throwing. Both send the request tagged
 * with the player id, with the listener wrapped in a response delegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceTokenApi {

    /**
     * デバイストークンをSakashoサーバーに登録する。
     *
     * @param deviceToken GCM, Google Cloud Messaging から発行される登録token
     * @param callback callback
     */
    public static void registerToken(final String deviceToken, final ResponseListener callback) {
        try {
            // The registration callbacks may pass an empty string when GCM registration failed.
            // Whatever validateString rejects ends here as INVALID_DEVICE_TOKEN, and no request is
            // sent.
            ArgValidator.validateString(deviceToken);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_DEVICE_TOKEN, null);
            return;
        }
        final StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append("/v1/push_notification/device_token");

        final String content;
        final JSONObject jsonObject = new JSONObject();
        try {
            // The body is a single-field object, for example {"device_token":"abc"}. A
            // JSONException ends with a default error instead of a request.
            jsonObject.put("device_token", deviceToken);
            content = jsonObject.toString();
        } catch (JSONException e) {
            ResponseSender.sendDefaultError(callback, "Can't make JSON.");
            return;
        }
        final SakashoRequest request = new SakashoRequest();
        request.apiPath = pathBuilder.toString();
        request.httpMethod = 1;
        request.requestBody = new CookedRequestBody(content);
        request.sendWithPlayerId(new CookedResponseDelegate(callback));
    }

    /**
     * デバイストークンをSakashoサーバーから削除する。
     *
     * @param deviceToken GCM, Google Cloud Messaging から発行される登録token
     * @param callback callback
     */
    public static void unregisterToken(final String deviceToken, final ResponseListener callback) {
        try {
            ArgValidator.validateString(deviceToken);
        } catch (IllegalArgumentException e) {
            ResponseSender.sendErrorWithMessage(callback, ErrorCode.INVALID_DEVICE_TOKEN, null);
            return;
        }
        final StringBuilder pathBuilder = new StringBuilder();
        // Unregistration sends no request body. The token is passed through
        // EncodingUtils.urlEncode and appended as the last path segment.
        pathBuilder.append("/v1/push_notification/device_token")
                .append('/').append(EncodingUtils.urlEncode(deviceToken));

        final SakashoRequest request = new SakashoRequest();
        request.apiPath = pathBuilder.toString();
        request.httpMethod = 3;
        request.sendWithPlayerId(new CookedResponseDelegate(callback));
    }
}
