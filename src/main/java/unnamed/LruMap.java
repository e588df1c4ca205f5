package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruMap<K, V> extends LinkedHashMap<K, V> {
  private int maxSize;

  public LruMap(int mapMaxSize) {
    super();
    maxSize = mapMaxSize;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    // Drops the first-inserted entry once size passes maxSize; reads do not reorder.
    return size() > maxSize;
  }
}
