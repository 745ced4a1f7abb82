// Stands in for React Native: the arguments that JS passes with a command.
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  boolean isNull(int index);

  int getInt(int index);

  double getDouble(int index);
}
