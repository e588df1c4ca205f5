/*
 * Adapts a TransportCallback into the ResponseListener of one request, which is identified by
 * reqId and its signature. Successes pass the status, headers and body through. Failures drop the
 * headers and the Throwable and give null as the error text, so the listener has to read the error
 * from the body.
 */
package unnamed;

import jp.obtarel.sakasho.core.SakashoSystem;

/**
 * Turns the transport's result of one signed request into the listener's success or error. The
 * error carries no error type, so the body's error_code decides.
 */
public class SignedResponseListener implements TransportCallback {
    private final ResponseListener listener;
    private final int reqId;
    private final String requestSignature;

    public SignedResponseListener(ResponseListener listener, int reqId, String requestSignature) {
        this.listener = listener;
        this.reqId = reqId;
        this.requestSignature = requestSignature;
    }

    @Override
    public void onSuccess(int statusCode, ResponseHeader[] headers, byte[] body) {
        SakashoSystem.isDebugEnabled();
        new StringBuilder("response ").append(reqId).append(" ").append(requestSignature).append(": ").append(statusCode);
        listener.onSuccess(statusCode, headers, body);
    }

    @Override
    public void onFailure(int statusCode, ResponseHeader[] headers, byte[] body, Throwable error) {
        SakashoSystem.isDebugEnabled();
        new StringBuilder("response ").append(reqId).append(" ").append(requestSignature).append(": ").append(statusCode).append(" ").append(error);
        // The status and the body are all that the listener gets here.
        listener.onError(statusCode, null, body);
    }
}
