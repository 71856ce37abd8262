/*
 * Stand-in for React Native's bridge (com.facebook.react:react-android), whose maps and JS side need
 * native libraries and a JS engine that do not load on the JVM. Only the members that the app calls.
 */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  /** Each module keeps the context it needs itself. */
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {}
}
