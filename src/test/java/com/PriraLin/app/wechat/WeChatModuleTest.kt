package com.PriraLin.app.wechat

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import com.PriraLin.app.TestHost
import com.PriraLin.app.js
import com.PriraLin.app.wxapi.WXEntryActivity
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXFileObject
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXMusicObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.wechat.WeChatApp
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class WeChatModuleTest {
  @get:Rule val folder = TemporaryFolder()
  /**
   * JUnit makes a new instance for each test method, so each test gets its own host and module.
   */
  private val host = TestHost()
  private val weChat = host.module<WeChatModule>()

  /**
   * The universal link is required too, as the first parameter check shows.
   */
  private fun register() = host.call { weChat.registerApp(js("appId" to "wx-test", "universalLink" to "https://example.com/app/"), it) }

  /**
   * Calls the three checks in order and collects the value each resolves to.
   */
  private fun checks() = listOf<(Promise) -> Unit>(weChat::isWXAppInstalled, weChat::isWXAppSupportApi, weChat::openWXApp)
    .map { check -> host.call(check).value }

  /** The share request that reached WeChat, rebuilt from its intent as WeChat reads it. */
  private fun sentShare() = SendMessageToWX.Req().apply { fromBundle(shadowOf(host.app).peekNextStartedActivity().extras) }

  /**
   * The default scene comes first, so a "scene" in the options replaces it; with "scene" to 2.0
   * the request carries 2.
   */
  private fun share(method: (JavaOnlyMap, Promise) -> Unit, vararg options: Pair<String, Any?>) =
    host.call { method(js("scene" to 0.0, *options), it) }

  /**
   * A small solid square, fine as a thumbnail without scaling.
   */
  private fun png(size: Int = 8, pixels: IntArray = IntArray(size * size) { 0xFF2266AA.toInt() }): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
  }.toByteArray()

  @Test
  fun registerAppChecksItsParametersAndHandsOnTheActivityIntent() {
    // Missing or empty parameters reject; while unregistered, the API version reads "unknown".
    assertEquals("INVALID_PARAMS", host.call { weChat.registerApp(js("appId" to "wx-test"), it) }.code)
    assertEquals("INVALID_PARAMS", host.call { weChat.registerApp(js("appId" to "", "universalLink" to "https://example.com/"), it) }.code)
    assertEquals("unknown", host.call { weChat.getApiVersion(it) }.value)

    // The host's current activity is built from WeChat's answer intent, as on a cold start;
    // registering is expected to hand that intent on so the answer reaches JS.
    WeChatApp.install(host.app)
    val answer = SendAuth.Resp().apply { code = "cold-start"; state = "s" }
    val intent = WeChatApp.intentToApp(host.app, Bundle().also { answer.toBundle(it) })
    host.context.onHostResume(Robolectric.buildActivity(Activity::class.java, intent).get())
    assertEquals(true, register().value)
    assertEquals("cold-start", host.event("WeChatResponse")["code"])
  }

  @Test
  fun weChatAbsentAnswersFalse() {
    // Without WeChat installed, every check and the share resolve to false rather than rejecting,
    // whether registered or not.
    assertEquals(listOf(false, false, false), checks())
    register()
    assertEquals(listOf(false, false, false), checks())
    assertEquals(false, share(weChat::shareText, "text" to "hello").value)
  }

  @Test
  fun weChatPresentAnswersTrue() {
    WeChatApp.install(host.app)
    // Installed but unregistered still answers false; only registration turns all three checks
    // true.
    assertEquals(listOf(false, false, false), checks())
    register()
    assertEquals(listOf(true, true, true), checks())
  }

  @Test
  fun sharesCarryTheirFields() {
    WeChatApp.install(host.app)
    register()
    val image = File(folder.root, "image.png").apply { writeBytes(png()) }
    val file = File(folder.root, "report.pdf").apply { writeText("report") }

    // The extra open-id key does not stop the share.
    assertEquals(true, share(weChat::shareText, "text" to "hello", "scene" to 2.0, "toUserOpenId" to "ignored").value)
    assertEquals("hello", (sentShare().message.mediaObject as WXTextObject).text)
    assertEquals(2, sentShare().scene)

    share(weChat::shareImage, "imagePath" to "file://" + image.path)
    assertTrue((sentShare().message.mediaObject as WXImageObject).imageData.isNotEmpty())

    // Two PNGs are queued, one for the image URL and one for the thumbnail URL below; use shuts
    // the server down afterwards.
    MockWebServer().use { server ->
      server.enqueue(MockResponse().setBody(Buffer().write(png())))
      server.enqueue(MockResponse().setBody(Buffer().write(png())))
      share(weChat::shareImage, "imageUrl" to server.url("/a.png").toString())
      assertTrue((sentShare().message.mediaObject as WXImageObject).imageData.isNotEmpty())
      share(weChat::shareWebpage, "webpageUrl" to "https://example.com/page", "title" to "Page", "description" to "About",
        "isSecretMessage" to false, "thumbImageUrl" to server.url("/t.png").toString())
      assertEquals("https://example.com/page", (sentShare().message.mediaObject as WXWebpageObject).webpageUrl)
      assertEquals(listOf("Page", "About"), listOf(sentShare().message.title, sentShare().message.description))
      assertTrue(sentShare().message.thumbData.isNotEmpty())
    }

    share(weChat::shareMusic, "musicUrl" to "https://example.com/song", "title" to "Song", "musicDataUrl" to "https://example.com/song.mp3",
      "thumbImagePath" to image.path)
    assertEquals("https://example.com/song.mp3", (sentShare().message.mediaObject as WXMusicObject).musicDataUrl)
    assertTrue(sentShare().message.thumbData.isNotEmpty())

    // A photo-sized thumbnail is scaled down to fit WeChat's 64 KB limit instead of failing the share.
    val photo = File(folder.root, "photo.png").apply { writeBytes(png(600, Random(1).let { r -> IntArray(600 * 600) { r.nextInt() } })) }
    // 600 × 600 random pixels barely compress, so the PNG is far over the limit; the seeded
    // generator keeps its size the same on every run.
    assertEquals(true, share(weChat::shareVideo, "videoUrl" to "https://example.com/video", "title" to "Video", "thumbImagePath" to photo.path).value)
    assertEquals("https://example.com/video", (sentShare().message.mediaObject as WXVideoObject).videoUrl)
    assertTrue(sentShare().message.thumbData.size in 1..WXMediaMessage.THUMB_LENGTH_LIMIT)

    // miniProgramType 2.0 arrives as a Double and is expected back as the int 2.
    share(weChat::shareMiniProgram, "webpageUrl" to "https://example.com", "userName" to "gh_app", "title" to "Mini",
      "path" to "/home", "miniProgramType" to 2.0, "withShareTicket" to true, "thumbImagePath" to image.path)
    val miniProgram = sentShare().message.mediaObject as WXMiniProgramObject
    assertEquals(listOf(2, true), listOf(miniProgram.miniprogramType, miniProgram.withShareTicket))
    // Only prefixes are checked, so anything appended after the given values still passes.
    assertTrue(miniProgram.userName.startsWith("gh_app") && miniProgram.path.startsWith("/home"))

    share(weChat::shareFile, "filePath" to file.path, "fileExtension" to "pdf", "title" to "Report")
    // The file object is expected to carry the file's bytes as read from disk.
    assertEquals("report", String((sentShare().message.mediaObject as WXFileObject).fileData))
  }

  @Test
  fun sharesRejectMissingFields() {
    // Before registration, shares reject as uninitialized.
    assertEquals("NOT_INITIALIZED", share(weChat::shareText, "text" to "hello").code)
    register()
    // Each call runs in order as the list is built; the unreachable port makes the image fetch
    // fail.
    val rejections = listOf(
      share(weChat::shareText) to "INVALID_PARAMS",
      share(weChat::shareImage) to "INVALID_PARAMS",
      share(weChat::shareImage, "imageUrl" to "http://127.0.0.1:1/unreachable.png") to "INVALID_IMAGE",
      share(weChat::shareWebpage, "title" to "Page", "isSecretMessage" to false) to "INVALID_PARAMS",
      share(weChat::shareMusic, "title" to "Song") to "INVALID_PARAMS",
      share(weChat::shareVideo, "videoUrl" to "https://example.com/video") to "INVALID_PARAMS",
      share(weChat::shareMiniProgram, "webpageUrl" to "https://example.com", "title" to "Mini", "miniProgramType" to 0.0,
        "withShareTicket" to false) to "INVALID_PARAMS",
      share(weChat::shareFile, "filePath" to "/no/such/file", "fileExtension" to "pdf", "title" to "Report") to "INVALID_FILE",
      host.call { weChat.sendAuthRequest(js("nonautomatic" to false), it) } to "INVALID_PARAMS",
      host.call { weChat.pay(js("partnerId" to "p", "prepayId" to "pre"), it) } to "INVALID_PARAMS",
      host.call { weChat.launchMiniProgram(js("miniProgramType" to 0.0), it) } to "INVALID_PARAMS",
      host.call { weChat.openCustomerServiceChat(js("corpId" to "c"), it) } to "INVALID_PARAMS"
    )
    // The index in the message shows which entry failed.
    rejections.forEachIndexed { index, (promise, code) -> assertEquals("#$index ${promise.message}", code, promise.code) }
  }

  @Test
  fun answersFromWeChatReachJs() {
    WeChatApp.install(host.app)
    register()
    assertEquals(true, host.call { weChat.sendAuthRequest(js("scope" to "snsapi_userinfo", "state" to "s-1", "nonautomatic" to false), it) }.value)
    // The auth request is read back from the started activity's extras.
    assertEquals("snsapi_userinfo", SendAuth.Req(shadowOf(host.app).peekNextStartedActivity().extras).scope)
    WeChatApp.answer(host.app)
    val auth = host.event("WeChatResponse") { it["type"] == 1 }
    assertEquals("s-1", auth["state"])
    assertEquals(0, auth["errCode"])
    assertNotNull(auth["code"])

    assertEquals(true, host.call {
      weChat.pay(js("partnerId" to "p", "prepayId" to "pre-1", "nonceStr" to "n", "timeStamp" to "1700000000", "package" to "Sign=WXPay", "sign" to "s"), it)
    }.value)
    val payRequest = PayReq().apply { fromBundle(shadowOf(host.app).peekNextStartedActivity().extras) }
    // The app id comes from registration, not from the pay options.
    assertEquals(listOf("wx-test", "pre-1", "Sign=WXPay"), listOf(payRequest.appId, payRequest.prepayId, payRequest.packageValue))
    WeChatApp.answer(host.app)
    assertNotNull(host.event("WeChatResponse") { it["type"] == 5 }["returnKey"])

    assertEquals(true, host.call { weChat.launchMiniProgram(js("userName" to "gh_app", "path" to "/p", "miniProgramType" to 0.0), it) }.value)
    assertEquals(listOf("wx-test", "gh_app", "/p", "0"), WeChatApp.queries.last().second.take(4))
    WeChatApp.answer(host.app)
    assertTrue((host.event("WeChatResponse") { it["type"] == 19 }["extMsg"] as String).contains("gh_app"))

    assertEquals(true, host.call { weChat.openCustomerServiceChat(js("corpId" to "corp", "url" to "https://example.com/kf"), it) }.value)
    assertEquals(listOf("wx-test", "corp", "https://example.com/kf"), WeChatApp.queries.last().second)
    WeChatApp.answer(host.app)
    assertEquals(0, host.event("WeChatResponse") { it["type"] == 37 }["errCode"])
  }

  @Test
  fun requestsFromWeChatReachJs() {
    WeChatApp.install(host.app)
    register()
    val request = ShowMessageFromWX.Req().apply { openId = "user-1"; message = WXMediaMessage(WXTextObject("hi")) }
    // setup runs onCreate, which hands the intent to the registered module's API and then finishes
    // the activity.
    Robolectric.buildActivity(WXEntryActivity::class.java, WeChatApp.intentToApp(host.app, Bundle().also { request.toBundle(it) })).setup()
    // The request event carries only its type and the open id.
    assertEquals(mapOf("requestType" to ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX, "openID" to "user-1"), host.event("WeChatRequest"))
  }

  @Test
  fun hostDestroyUnregisters() {
    WeChatApp.install(host.app)
    register()
    host.context.onHostDestroy()
    // After destroy there is no API left, whether it is the instance or its API that is gone.
    assertEquals(null, WeChatModule.getInstance()?.getApi())
    assertEquals(listOf(false, false, false), checks())
    // Auth and pay both reject as uninitialized, even pay with empty options, so the registration
    // check comes before any option check.
    assertEquals("NOT_INITIALIZED", host.call { weChat.sendAuthRequest(js("scope" to "snsapi_userinfo"), it) }.code)
    assertEquals("NOT_INITIALIZED", host.call { weChat.pay(js(), it) }.code)
  }
}
