/*
 * Gives a request one login-and-retry on status 401. Successes and non-401 errors go straight to
 * the delegate. A 401 starts SessionManager.loginSession, and a successful login sends the stored
 * request again with an AuthRetryListener as its listener. A failed login is mapped to
 * LOGIN_FAILED or REQUEST_FAILED for the delegate. AuthRetryListener reads the package-private
 * delegate field and calls forwardSuccess, so both classes report to the same delegate.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored playerId is never read here. getRetryCount always returns the delegate's value.
 */
public class RetryingResponseListener implements ResponseListener {
    private static final String TAG = RetryingResponseListener.class.getSimpleName();
    ResponseListener delegate;
    private SakashoRequest request;
    private int playerId;

    public RetryingResponseListener(ResponseListener delegate, SakashoRequest request, int playerId) {
        this.delegate = delegate;
        this.request = request;
        this.playerId = playerId;
    }

    @Override
    public final void onSuccess(int status, ResponseHeader[] resHeaders, byte[] cookedResponseBody) {
        forwardSuccess(status, resHeaders, cookedResponseBody);
    }

    @Override
    public final void onError(final int status, final String reason, byte[] cookedResponseBody) {
        if (isUnauthorized(status)) {
            // try login session
            SakashoSystem.isDebugEnabled();
            SessionManager.loginSession(new ResponseListener() {
                @Override
                public final void onSuccess(int status, ResponseHeader[] resHeaders, byte[] cookedResponseBody) {
                    SakashoSystem.isDebugEnabled();
                    // After a successful login the same request object is sent again with send. An
                    // AuthRetryListener handles the result, so a second 401 does not trigger
                    // another login.
                    RetryingResponseListener.this.request.send(new AuthRetryListener(RetryingResponseListener.this));
                }

                @Override
                public final void onError(int status, String reason, byte[] cookedResponseBody) {
                    // The code comes from the reason and body of the login error, not from the
                    // original 401. LOGIN_FAILED keeps its own error code. Anything else becomes
                    // REQUEST_FAILED with the server's detail and "message" set to the code,
                    // falling back to the code alone if that JSON cannot be built.
                    String errorCode = ErrorResponses.extractErrorCode(reason, cookedResponseBody);
                    if (errorCode.equals(ErrorCode.LOGIN_FAILED.code)) {
                        SakashoSystem.isDebugEnabled();
                        ResponseSender.sendErrorWithMessage(delegate, ErrorCode.LOGIN_FAILED, errorCode);
                    } else {
                        try {
                            JSONObject detail = ErrorResponses.extractErrorDetail(cookedResponseBody);
                            detail.put("message", errorCode);

                            ResponseSender.sendErrorWithDetail(delegate, ErrorCode.REQUEST_FAILED, detail, JsonHelper.extractSakashoParams(cookedResponseBody));
                        } catch (JSONException e) {
                            SakashoSystem.isDebugEnabled();
                            ResponseSender.sendErrorWithMessage(delegate, ErrorCode.REQUEST_FAILED, errorCode);
                        }
                    }
                }

                public final int getRetryCount() {
                    return delegate.getRetryCount();
                }
            });

        } else {
            delegate.onError(status, reason, cookedResponseBody);
        }
    }

    /**
     * Only exactly 401 counts; 403 and other 4xx errors pass through unchanged.
     */
    static boolean isUnauthorized(final int status) {
        return status == 401;
    }

    @Override
    public final int getRetryCount() {
        return delegate.getRetryCount();
    }

    /**
     * Package-private so that AuthRetryListener can deliver a retried success through this
     * listener's delegate.
     */
    final void forwardSuccess(int status, ResponseHeader[] resHeaders, byte[] cookedResponseBody) {
        delegate.onSuccess(status, resHeaders, cookedResponseBody);
    }
}
