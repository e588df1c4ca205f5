/*
 * Defines the two outcomes the transport reports for an exchange; a failure carries the Throwable
 * as well as status, headers and body.
 */
package unnamed;

/**
 * What the transport reports for one HTTP exchange.
 */
public interface TransportCallback {
    void onSuccess(int statusCode, ResponseHeader[] headers, byte[] body);

    void onFailure(int statusCode, ResponseHeader[] headers, byte[] body, Throwable error);
}
