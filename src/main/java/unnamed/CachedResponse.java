/*
 * Holds one cached response; expiresAt is an epoch-millisecond deadline, and the entry counts as
 * expired once the clock reaches it.
 */
package unnamed;

public final class CachedResponse {
  public int statusCode;
  public ResponseHeader[] headers;
  public byte[] body;
  long expiresAt;

  public CachedResponse(int statusCode, ResponseHeader[] headers, byte[] body, long expiresAt) {
    this.statusCode = statusCode;
    this.headers = headers;
    this.body = body;
    this.expiresAt = expiresAt;
  }
}
