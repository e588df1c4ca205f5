package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class LruMap<K, V> extends LinkedHashMap<K, V> {
  private int maxSize;

  public LruMap(int mapMaxSize) {
    super();
    // The requested size is not used; the limit is fixed at 100.
    maxSize = 100;
  }

  @Override
  protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
    // Drops the first-inserted entry once size passes 100; reads do not reorder.
    return size() > maxSize;
  }
}
