/*
 * Stand-in for React Native's bridge (com.facebook.react:react-android), whose maps and JS side need
 * native libraries and a JS engine that do not load on the JVM. Only the members that the app calls.
 */
package com.facebook.react.bridge;

import java.util.List;

/** The JS side, attached by the host: it receives each call that native code makes on a JS module. */
public interface CatalystInstance {
  void callFunction(String module, String method, List<Object> arguments);
}
