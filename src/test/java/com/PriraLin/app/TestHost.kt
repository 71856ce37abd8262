package com.PriraLin.app

import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import example.HostPromise
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

/** React Native's part for the tests: the package's modules, and a JS side that keeps each event. */
class TestHost {
  val app = RuntimeEnvironment.getApplication()
  val context = ReactApplicationContext(app)
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  val modules = PriraLinPackage().createNativeModules(context)

  init {
    context.initializeWithInstance(CatalystInstance { _, _, args ->
      events.add(args[0] as String to (args[1] as ReadableMap).toHashMap())
    })
  }

  inline fun <reified T> module(): T = modules.filterIsInstance<T>().single()

  fun events(name: String) = events.filter { it.first == name }.map { it.second }

  /** The first event of that name that matches, waiting for it a while: a module may emit it after settling. */
  fun event(name: String, match: (Map<String, Any?>) -> Boolean = { true }): Map<String, Any?> {
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
      events(name).firstOrNull(match)?.let { return it }
      Thread.sleep(20)
    }
    throw AssertionError("no $name event")
  }

  /** Calls a module method and waits until its promise settles. */
  fun call(method: (Promise) -> Unit): HostPromise {
    val promise = HostPromise()
    method(promise)
    assertTrue("no answer in time", promise.await())
    return promise
  }
}

/** An object as JS hands it over; numbers must be Doubles. */
fun js(vararg entries: Pair<String, Any?>): JavaOnlyMap = JavaOnlyMap.from(mapOf(*entries))

/** A resolved map, as JS reads it. */
@Suppress("UNCHECKED_CAST")
val HostPromise.map: Map<String, Any?> get() = (value as ReadableMap).toHashMap()
