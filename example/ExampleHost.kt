/*
 * The example host: does React Native's part for the app's package under Robolectric, and no more.
 * It attaches a JS side that prints each event, creates the modules through PriraLinPackage and
 * runs the calls file named by -Dcalls, one JSON object a line:
 *   {"call":"Module.method","args":[...]}  (add "wait":false to go on before the promise settles)
 *   {"host":"destroy"}                      (the app's activity is destroyed)
 *   {"host":"wechat"}                       (the WeChat app stand-in is installed and answers)
 * Before the first line it starts the OSS stand-in server on 127.0.0.1 at -Doss.port.
 *   mvn -q test -Dtest=ExampleHost -Dcalls=example/calls.jsonl
 */
package example

import android.app.Activity
import com.PriraLin.app.PriraLinPackage
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.oss.OssServer
import standin.wechat.WeChatApp
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** A promise as React Native hands one to a module: settled once, from any thread. */
class HostPromise(private val label: String = "", private val print: Boolean = false) : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) = settle {
    this.value = value
    "resolved ${toJson(value)}"
  }

  override fun reject(code: String?, message: String?) = reject(code, message, null)

  override fun reject(code: String?, message: String?, throwable: Throwable?) = settle {
    this.code = code
    this.message = message
    "rejected $code: $message"
  }

  private fun settle(outcome: () -> String) {
    if (settled.count == 0L) throw IllegalStateException("$label settled twice")
    val text = outcome()
    settled.countDown()
    if (print) println("$label -> $text")
  }

  /** Waits for the outcome, the main looper running meanwhile; false when it did not come in time. */
  fun await(seconds: Long = 60): Boolean {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!settled.await(20, TimeUnit.MILLISECONDS)) {
      ShadowLooper.idleMainLooper()
      if (System.currentTimeMillis() > deadline) return false
    }
    return true
  }

  companion object {
    /** JS's view of a value that native code hands over. */
    fun toJson(value: Any?): String = when (value) {
      null -> "null"
      is ReadableMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
      is ReadableArray -> JSONArray(value.toArrayList()).toString()
      is String -> JSONObject.quote(value)
      else -> value.toString()
    }
  }
}

/** JS hands native code objects as ReadableMaps and numbers as Doubles. */
fun fromJson(value: Any?): Any? = when (value) {
  JSONObject.NULL -> null
  is JSONObject -> JavaOnlyMap.from(value.keys().asSequence().associateWith { fromJson(value.get(it)) })
  is Number -> value.toDouble()
  else -> value
}

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val server = OssServer.start(
      System.getProperty("oss.port", "9010").toInt(),
      System.getProperty("oss.accessKeyId", "example-key-id"),
      System.getProperty("oss.accessKeySecret", "example-key-secret")
    )
    println("oss endpoint ${server.endpoint} key ${server.accessKeyId} secret ${server.accessKeySecret} auth ${server.authServerUrl}")

    val app = RuntimeEnvironment.getApplication()
    val context = ReactApplicationContext(app)
    context.initializeWithInstance(CatalystInstance { _, method, arguments ->
      if (method == "emit") println("event ${arguments[0]} ${HostPromise.toJson(arguments[1])}")
    })
    val modules = PriraLinPackage().createNativeModules(context).associateBy { it.name }
    context.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())

    val pending = ArrayList<HostPromise>()
    var weChatPresent = false
    val calls = File(System.getProperty("calls") ?: error("name a calls file with -Dcalls=FILE"))
    for (line in calls.readLines().filter { it.isNotBlank() }) {
      val json = JSONObject(line)
      when (json.optString("host")) {
        "destroy" -> context.onHostDestroy()
        "wechat" -> WeChatApp.install(app).also { weChatPresent = true }
      }
      if (!json.has("call")) continue
      val name = json.getString("call")
      val module = modules[name.substringBefore('.')] ?: error("no module for $name")
      val method = module.javaClass.methods.single { it.name == name.substringAfter('.') && it.isAnnotationPresent(ReactMethod::class.java) }
      val args = json.optJSONArray("args") ?: JSONArray()
      val promise = HostPromise(name, print = true)
      method.invoke(module, *Array(args.length()) { fromJson(args.get(it)) }, promise)
      if (!json.optBoolean("wait", true)) pending.add(promise)
      else if (!promise.await()) println("$name -> no answer in 60 s")
      if (weChatPresent) WeChatApp.answer(app)
    }
    pending.forEach { it.await() }
    server.stop()
  }
}
