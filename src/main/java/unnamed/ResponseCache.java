/*
 * Keeps cached responses in named groups, each group an LruMap capped at 100 entries, and stores
 * and returns copies of the body bytes. Every public method synchronizes on the instance. Expired
 * entries are dropped lazily when they are read.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class ResponseCache {
  // --------------------------------------------------
  // Static member variables.
  // --------------------------------------------------

  public static ResponseCache instance;

  // --------------------------------------------------
  // Member variables.
  // --------------------------------------------------

  private Map<String, Map<String, CachedResponse>> cache =
      new HashMap<String, Map<String, CachedResponse>>();

  // --------------------------------------------------
  // Public functions.
  // --------------------------------------------------

  /**
   * get contents.
   */
  public synchronized CachedResponse getCached(String group, String key) {
    // A missing group returns null before getOrCreateBucket runs, so a read never creates an empty
    // group.
    if ((key == null) || !cache.containsKey(group)) {
      return null;
    }

    Map<String, CachedResponse> target = getOrCreateBucket(group);
    CachedResponse result = target.get(key);
    // An entry whose expiresAt equals the current time is already expired and is removed.
    if (result != null && result.expiresAt <= System.currentTimeMillis()) {
      target.remove(key);
      result = null;
    }

    if (result != null) {
      byte[] body = new byte[result.body.length];
      System.arraycopy(result.body, 0, body, 0, result.body.length);
      // Only the body is copied; the headers array is shared with the stored entry.
      result = new CachedResponse(
          result.statusCode,
          result.headers,
          body,
          result.expiresAt);
    }

    return result;
  }

  /**
   * stored contents.
   */
  public synchronized void putCached(
      String group,
      String key,
      int statusCode,
      ResponseHeader[] headers,
      byte[] body,
      long expiresAt) {
    // body must be non-null. The copy keeps later changes to the caller's array out of the cache.
    byte[] bodyCopy = new byte[body.length];
    System.arraycopy(body, 0, bodyCopy, 0, body.length);

    Map<String, CachedResponse> target = getOrCreateBucket(group);
    // A repeated key replaces the old entry. Once a group holds more than 100 keys, its earliest
    // insertion is evicted.
    target.put(key, new CachedResponse(statusCode, headers, bodyCopy, expiresAt));
  }

  /**
   * discard cache
   */
  public synchronized void removeCached(String group) {
    cache.remove(group);
  }

  /**
   * discard all cache
   */
  public synchronized void clearAll() {
    cache.clear();
  }

  // --------------------------------------------------
  // Private methods.
  // --------------------------------------------------

  private Map<String, CachedResponse> getOrCreateBucket(String group) {
    Map<String, CachedResponse> target = cache.get(group);
    if (target == null) {
      target = new LruMap<String, CachedResponse>(100);
      cache.put(group, target);
    }
    return target;
  }
}
