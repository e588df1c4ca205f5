/*
 * Wraps a transport callback so that a successful response carrying a Cache-Control max-age is
 * stored in the shared ResponseCache under this callback's group and key before being passed on.
 * Failures, and responses without a usable max-age, go to the wrapped callback without being
 * cached.
 */
package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obtarel.sakasho.core.SakashoSystem;

public class CacheControlCallback implements TransportCallback {
  private static final String TAG = CacheControlCallback.class.getSimpleName();

  // --------------------------------------------------
  // Private constants.
  // --------------------------------------------------
  private static final Pattern MAX_AGE_PATTERN = Pattern.compile("max-age=(\\d+)");

  // --------------------------------------------------
  // Private member variables.
  // --------------------------------------------------

  // for cache.
  private String cacheGroup;
  /**
   * A null key turns caching off for this callback, but the response is still forwarded.
   */
  private String cacheKey;

  private TransportCallback delegate;

  public CacheControlCallback(String group, String key, TransportCallback delegate) {
    cacheGroup = group;
    cacheKey = key;
    this.delegate = delegate;
  }

  @Override
  public void onSuccess(int responseCode, ResponseHeader[] headers, byte[] body) {
    if (cacheKey != null) {
      for (ResponseHeader header : headers) {
        // Header names are matched exactly and case-sensitively. Only the first Cache-Control
        // header is examined, because every path below ends the loop.
        if ("Cache-Control".equals(header.name)) {
          Long maxAge;

          try {
            Matcher m = MAX_AGE_PATTERN.matcher(header.value);
            maxAge = m.find() ? Long.valueOf(m.group(1)) : null;

            if (maxAge == null) {
              break;
            }
          } catch (NumberFormatException ex) {
            SakashoSystem.isDebugEnabled();
            break;
          }

          // max-age is in seconds and the expiry is in epoch milliseconds, so max-age=60 at time T
          // gives T + 60000.
          long expiresTime = System.currentTimeMillis() + maxAge * 1000;

          ResponseCache.instance.putCached(
              cacheGroup, cacheKey, responseCode, headers, body, expiresTime);
          break;
        }
      }
    }

    delegate.onSuccess(responseCode, headers, body);
  }

  @Override
  public void onFailure(int responseCode, ResponseHeader[] headers, byte[] body, Throwable error) {
    delegate.onFailure(responseCode, headers, body, error);
  }
}
