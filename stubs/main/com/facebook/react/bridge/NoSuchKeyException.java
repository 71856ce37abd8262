/*
 * Stand-in for React Native's bridge (com.facebook.react:react-android), whose maps and JS side need
 * native libraries and a JS engine that do not load on the JVM. Only the members that the app calls.
 */
package com.facebook.react.bridge;

public class NoSuchKeyException extends RuntimeException {
  public NoSuchKeyException(String name) {
    super(name);
  }
}
