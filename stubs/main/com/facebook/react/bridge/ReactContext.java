/*
 * Stand-in for React Native's bridge (com.facebook.react:react-android), whose maps and JS side need
 * native libraries and a JS engine that do not load on the JVM. Only the members that the app calls.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  private final CopyOnWriteArraySet<LifecycleEventListener> listeners = new CopyOnWriteArraySet<>();
  private volatile CatalystInstance catalystInstance;
  private volatile Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void addLifecycleEventListener(LifecycleEventListener listener) {
    listeners.add(listener);
  }

  /** Host side: attaches the JS side; events reach it from then on. */
  public void initializeWithInstance(CatalystInstance instance) {
    catalystInstance = instance;
  }

  public boolean hasActiveReactInstance() {
    return catalystInstance != null;
  }

  /** A proxy whose calls go to the JS module of the same name. */
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    CatalystInstance instance = catalystInstance;
    if (instance == null) {
      throw new IllegalStateException("No JS instance attached, cannot call " + jsInterface.getSimpleName());
    }
    Object proxy = Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (self, method, args) -> {
          instance.callFunction(jsInterface.getSimpleName(), method.getName(),
              args == null ? Collections.emptyList() : Arrays.asList(args));
          return null;
        });
    return jsInterface.cast(proxy);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  /** Host side: the app's activity came to the front. */
  public void onHostResume(Activity activity) {
    currentActivity = activity;
    for (LifecycleEventListener listener : listeners) {
      listener.onHostResume();
    }
  }

  public void onHostPause() {
    for (LifecycleEventListener listener : listeners) {
      listener.onHostPause();
    }
  }

  /** Host side: the app's activity was destroyed. */
  public void onHostDestroy() {
    for (LifecycleEventListener listener : listeners) {
      listener.onHostDestroy();
    }
    currentActivity = null;
  }
}
