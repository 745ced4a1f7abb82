// Stands in for React Native: a module that the app hands to JS.
package com.facebook.react.bridge;

public interface NativeModule {
}
