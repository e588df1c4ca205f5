/*
 * Bridges loopj's AsyncHttpResponseHandler to the SDK's TransportCallback and turns Apache Header
 * objects into ResponseHeader values. Status codes, bodies and errors pass through unchanged.
 */
package unnamed;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

/**
 * Hands a loopj result on to a TransportCallback, with the headers as ResponseHeaders.
 */
public class ResponseCallbackAdapter extends AsyncHttpResponseHandler {
    private final TransportCallback callback;

    public ResponseCallbackAdapter(TransportCallback callback) {
        this.callback = callback;
    }

    private static ResponseHeader[] toResponseHeaders(Header[] headers) {
        // A null header array becomes an empty one, so the callback never receives null headers.
        ResponseHeader[] result = new ResponseHeader[headers == null ? 0 : headers.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = new ResponseHeader(headers[i].getName(), headers[i].getValue());
        }
        return result;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        callback.onSuccess(statusCode, toResponseHeaders(headers), responseBody);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        callback.onFailure(statusCode, toResponseHeaders(headers), responseBody, error);
    }
}
