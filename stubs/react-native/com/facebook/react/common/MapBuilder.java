// Stands in for React Native: builds the constant maps that view managers export.
package com.facebook.react.common;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
  public static <K, V> Map<K, V> of(K k1, V v1) {
    return MapBuilder.<K, V>builder().put(k1, v1).build();
  }

  public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5,
      K k6, V v6, K k7, V v7) {
    return MapBuilder.<K, V>builder().put(k1, v1).put(k2, v2).put(k3, v3).put(k4, v4).put(k5, v5)
        .put(k6, v6).put(k7, v7).build();
  }

  public static <K, V> Builder<K, V> builder() {
    return new Builder<K, V>();
  }

  /**
   * Here build can be repeated and put still works after it; React Native's builder throws
   * IllegalStateException for both.
   */
  public static class Builder<K, V> {
    private final Map<K, V> map = new HashMap<K, V>();

    public Builder<K, V> put(K key, V value) {
      map.put(key, value);
      return this;
    }

    public Map<K, V> build() {
      return map;
    }
  }
}
