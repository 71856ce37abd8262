/*
 * Stand-in for React Native's bridge (com.facebook.react:react-android), whose maps and JS side need
 * native libraries and a JS engine that do not load on the JVM. Only the members that the app calls.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public class JavaOnlyArray implements WritableArray {
  private final ArrayList<Object> values = new ArrayList<>();

  @Override
  public void pushMap(ReadableMap value) {
    values.add(value);
  }

  @Override
  public void pushString(String value) {
    values.add(value);
  }

  /** Plain values, nested maps as HashMaps. */
  @Override
  public ArrayList<Object> toArrayList() {
    ArrayList<Object> result = new ArrayList<>();
    for (Object value : values) {
      result.add(value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value);
    }
    return result;
  }
}
