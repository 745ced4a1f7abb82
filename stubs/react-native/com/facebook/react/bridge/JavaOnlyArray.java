// Stands in for React Native: a plain array of command arguments, as JS sends them (numbers and nulls).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;

public class JavaOnlyArray extends ArrayList<Object> implements ReadableArray {
  public static JavaOnlyArray of(Object... values) {
    JavaOnlyArray array = new JavaOnlyArray();
    array.addAll(Arrays.asList(values));
    return array;
  }

  public boolean isNull(int index) {
    return get(index) == null;
  }

  public int getInt(int index) {
    return ((Number) get(index)).intValue();
  }

  public double getDouble(int index) {
    return ((Number) get(index)).doubleValue();
  }
}
