/*
 * Wraps a listener and passes each callback through, reshaping error bodies; a null listener turns
 * every callback into a no-op and the retry count into 0.
 */
package jp.obtarel.sakasho.core.delegate;

import unnamed.ErrorCode;
import unnamed.ErrorResponses;
import unnamed.ResponseHeader;
import unnamed.ResponseListener;
import unnamed.TextCodec;

/**
 * Hands a response on to the game's listener in its cooked form: a success with its body only
 * (its headers too when asked for), an error with a normalized error body whose error_code is
 * always set and whose server codes are mapped to the client's.
 */
public class CookedResponseDelegate implements ResponseListener {
    /**
     * One shared empty array is sent whenever headers are not passed on, so the listener never
     * receives null headers.
     */
    private static final ResponseHeader[] NO_HEADERS = new ResponseHeader[0];

    private final ResponseListener listener;
    private final boolean withHeaders;

    public CookedResponseDelegate(ResponseListener listener) {
        this(listener, false);
    }

    public CookedResponseDelegate(ResponseListener listener, boolean withHeaders) {
        this.listener = listener;
        this.withHeaders = withHeaders;
    }

    @Override
    public void onSuccess(int status, ResponseHeader[] resHeaders, byte[] body) {
        if (listener != null) {
            listener.onSuccess(status, withHeaders && resHeaders != null ? resHeaders : NO_HEADERS, body);
        }
    }

    @Override
    public void onError(int status, String reason, byte[] body) {
        if (listener == null) {
            return;
        }
        // The code is taken from the reason and body, then replaced by the client code when
        // findErrorType knows it; an unknown code passes through unchanged.
        String errorCode = ErrorResponses.extractErrorCode(reason, body);
        ErrorCode mapped = ErrorResponses.findErrorType(errorCode);
        if (mapped != null) {
            errorCode = mapped.code;
        }
        // The rebuilt body, encoded as UTF-8, replaces the server's, while status and reason pass
        // unchanged.
        listener.onError(status, reason, TextCodec.encodeUtf8(ErrorResponses.buildErrorResponse(status, errorCode, null, body)));
    }

    @Override
    public int getRetryCount() {
        return listener != null ? listener.getRetryCount() : 0;
    }
}
