/*
 * Stand-in for React Native's bridge (com.facebook.react:react-android), whose maps and JS side need
 * native libraries and a JS engine that do not load on the JVM. Only the members that the app calls.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.List;

/** What an app hands the host: its native modules and view managers. */
public interface ReactPackage {
  List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

  List<ViewManager> createViewManagers(ReactApplicationContext reactContext);
}
