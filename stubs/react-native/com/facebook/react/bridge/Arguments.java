// Stands in for React Native: makes the maps that native code sends to JS.
package com.facebook.react.bridge;

public class Arguments {
  /**
   * React Native gives a WritableNativeMap; this gives a JavaOnlyMap.
   */
  public static WritableMap createMap() {
    return new JavaOnlyMap();
  }
}
