/*
 * Receives the result of a request that RetryingResponseListener resent after a fresh login, and
 * passes it to that listener's delegate. A success goes through forwardSuccess. A second 401
 * becomes a LOGIN_FAILED or REQUEST_FAILED error instead of starting another login, and any other
 * error reaches the delegate unchanged.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONException;
import org.json.JSONObject;

final class AuthRetryListener implements ResponseListener {
    final RetryingResponseListener retrying;

    AuthRetryListener(RetryingResponseListener retrying) {
        this.retrying = retrying;
    }

    @Override
    public final void onSuccess(int status, ResponseHeader[] resHeaders, byte[] cookedResponseBody) {
        this.retrying.forwardSuccess(status, resHeaders, cookedResponseBody);
    }

    @Override
    public final void onError(int status, String reason, byte[] cookedResponseBody) {
        if (RetryingResponseListener.isUnauthorized(status)) {
            String errorCode = ErrorResponses.extractErrorCode(reason, cookedResponseBody);
            if (errorCode.equals(ErrorCode.LOGIN_FAILED.code)) {
                SakashoSystem.isDebugEnabled();
                ResponseSender.sendErrorWithMessage(this.retrying.delegate, ErrorCode.LOGIN_FAILED, errorCode);
            } else {
                // Any other code on a 401: the server's error detail gets a "message" key set to
                // the code, and if that JSON cannot be built, only the code is sent as the
                // message.
                try {
                    JSONObject detail = ErrorResponses.extractErrorDetail(cookedResponseBody);
                    detail.put("message", errorCode);
                    ResponseSender.sendErrorWithDetail(this.retrying.delegate, ErrorCode.REQUEST_FAILED, detail, JsonHelper.extractSakashoParams(cookedResponseBody));
                } catch (JSONException e) {
                    SakashoSystem.isDebugEnabled();
                    ResponseSender.sendErrorWithMessage(this.retrying.delegate, ErrorCode.REQUEST_FAILED, errorCode);
                }
            }
        } else {
            this.retrying.delegate.onError(status, reason, cookedResponseBody);
        }
    }

    @Override
    public final int getRetryCount() {
        return this.retrying.delegate.getRetryCount();
    }
}
