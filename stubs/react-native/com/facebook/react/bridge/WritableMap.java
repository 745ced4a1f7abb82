// Stands in for React Native: an event's payload on its way to JS.
package com.facebook.react.bridge;

public interface WritableMap {
  void putString(String key, String value);
}
