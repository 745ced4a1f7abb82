// Stands in for React Native: a plain map, for event payloads and for props.
package com.facebook.react.bridge;

import java.util.HashMap;

public class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
  public void putString(String key, String value) {
    put(key, value);
  }
}
