/*
 * Bridges React Native JavaScript to the WeChat open SDK: JavaScript calls registerApp first,
 * which builds and stores the SDK handle, and every later share, login, pay, mini-program or
 * customer-service call reads that handle and rejects with NOT_INITIALIZED while it is null. Each
 * request method validates its ReadableMap options, builds an SDK request object and resolves its
 * promise with the boolean returned by sendReq. Results that WeChat delivers later arrive through
 * onReq and onResp and go back to JavaScript as device events. Thumbnails are fetched from a URL
 * or file, downscaled and PNG-encoded by shared helpers, and onHostDestroy unregisters the handle
 * and clears the stored app id.
 */
package com.PriraLin.app.wechat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXFileObject
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXMusicObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Acts as the native module, as a lifecycle listener (only host destroy does any work) and as the
 * SDK event handler passed to handleIntent, so SDK callbacks land in onReq and onResp.
 */
class WeChatModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    LifecycleEventListener,
    IWXAPIEventHandler {

    /**
     * Null until registerApp succeeds and again after onHostDestroy; each request method checks it
     * before doing anything.
     */
    private var api: IWXAPI? = null
    /**
     * Kept because pay must put the app id into PayReq; it is set and cleared together with api.
     */
    private var registeredAppId: String? = null

    /**
     * Registering here means onHostDestroy runs without further setup, and the static instance
     * always points at the most recently built module.
     */
    init {
        reactContext.addLifecycleEventListener(this)
        instance = this
    }

    /**
     * The name JavaScript uses to find this module among the bridge's native modules.
     */
    override fun getName(): String = MODULE_NAME

    /**
     * Gives code outside the bridge the same handle, or null when registerApp has not run or the
     * host was destroyed.
     */
    fun getApi(): IWXAPI? = api

    override fun onHostResume() {}
    override fun onHostPause() {}

    /**
     * Unregisters before dropping the reference, so after a destroy registerApp must be called
     * again before any request succeeds; the static instance is left in place.
     */
    override fun onHostDestroy() {
        api?.unregisterApp()
        api = null
        registeredAppId = null
    }

    /**
     * Only the request type and open id are forwarded; a null request sends no event.
     */
    override fun onReq(baseReq: BaseReq?) {
        val req = baseReq ?: return
        val params = Arguments.createMap().apply {
            putInt("requestType", req.type)
            putString("openID", req.openId)
        }
        sendEvent(REQUEST_EVENT, params)
    }

    /**
     * Every response carries errCode, type and errStr; subtype-specific fields are added below,
     * and a null response sends no event.
     */
    override fun onResp(baseResp: BaseResp?) {
        val resp = baseResp ?: return
        val params = Arguments.createMap().apply {
            putInt("errCode", resp.errCode)
            putInt("type", resp.type)
            putString("errStr", resp.errStr)
        }

        // Extra fields are added only when non-null, so JavaScript sees a missing key instead of a
        // null value; a login response adds code, state, lang and country, a payment adds
        // returnKey, and a mini-program launch adds extMsg.
        when (resp) {
            is SendAuth.Resp -> {
                resp.code?.let { params.putString("code", it) }
                resp.state?.let { params.putString("state", it) }
                resp.lang?.let { params.putString("lang", it) }
                resp.country?.let { params.putString("country", it) }
            }
            is PayResp -> {
                resp.returnKey?.let { params.putString("returnKey", it) }
            }
            is WXLaunchMiniProgram.Resp -> {
                resp.extMsg?.let { params.putString("extMsg", it) }
            }
        }

        sendEvent(RESPONSE_EVENT, params)
    }

    /**
     * Emits on the global device event emitter, so JavaScript listeners must subscribe to the
     * event name, REQUEST_EVENT or RESPONSE_EVENT, rather than to a callback.
     */
    private fun sendEvent(eventName: String, params: WritableMap) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * Returns the stored handle as is; callers treat null as not initialized.
     */
    private fun ensureApi(): IWXAPI? = api

    /**
     * Must succeed before any other request; calling it again replaces the stored handle and app
     * id with ones for the new appId.
     */
    @ReactMethod
    fun registerApp(options: ReadableMap, promise: Promise) {
        try {
            val appId = options.getString("appId")
            val universalLink = options.getString("universalLink")

            // Both values are required and an empty string counts as missing, so nothing is
            // created or stored on this path.
            if (appId.isNullOrEmpty() || universalLink.isNullOrEmpty()) {
                promise.reject("INVALID_PARAMS", "appId and universalLink are required")
                return
            }

            // The handle is stored before registerApp is called on it, and registeredAppId is
            // updated only if neither call throws.
            api = WXAPIFactory.createWXAPI(reactContext, appId, true)
            api?.registerApp(appId)
            registeredAppId = appId

            // If the current activity was started with a WeChat callback intent, handing it to the
            // SDK now dispatches that result to onReq or onResp; with no activity this step is
            // skipped.
            val activity = reactContext.currentActivity
            if (activity != null) {
                api?.handleIntent(activity.intent, this)
            }

            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("REGISTER_ERROR", e.message, e)
        }
    }

    /**
     * Resolves false rather than rejecting when the module is not registered.
     */
    @ReactMethod
    fun isWXAppInstalled(promise: Promise) {
        promise.resolve(ensureApi()?.isWXAppInstalled ?: false)
    }

    @ReactMethod
    fun isWXAppSupportApi(promise: Promise) {
        // With no handle the supported API level counts as 0, and the result is whether WeChat's
        // reported level reaches the SDK's payment-support constant.
        val supported = (ensureApi()?.wxAppSupportAPI ?: 0) >= Build.PAY_SUPPORTED_SDK_INT
        promise.resolve(supported)
    }

    @ReactMethod
    fun openWXApp(promise: Promise) {
        // Resolves false both when the module is not registered and when the SDK could not open
        // WeChat.
        promise.resolve(ensureApi()?.openWXApp() ?: false)
    }

    @ReactMethod
    fun getApiVersion(promise: Promise) {
        // Always resolves the fixed string "unknown", whatever the SDK or app state.
        promise.resolve("unknown")
    }

    @ReactMethod
    fun shareText(options: ReadableMap, promise: Promise) {
        // reject returns Unit, so returning it ends the method early and leaves iwxapi non-null
        // for the rest of the body.
        val iwxapi = ensureApi() ?: return promise.reject("NOT_INITIALIZED", "WeChat API not initialized")
        try {
            val text = options.getString("text")
            val scene = options.getInt("scene")
            val toUserOpenId = options.getString("toUserOpenId")

            if (text.isNullOrEmpty()) {
                promise.reject("INVALID_PARAMS", "text is required")
                return
            }

            try {
                val req = SendMessageToWX.Req()
                // The SDK carries text in a media message whose object is a WXTextObject
                req.message = WXMediaMessage(WXTextObject(text)).apply { description = text }

                // The prefix names the message kind and the millisecond suffix keeps consecutive
                // requests apart, for example "text_" followed by the current time in
                // milliseconds.
                req.transaction = "text_${System.currentTimeMillis()}"
                req.scene = scene
                // A recipient open id is applied only for the specified-contact scene and only
                // when non-empty; in any other scene it is ignored.
                if (scene == SendMessageToWX.Req.WXSceneSpecifiedContact && !toUserOpenId.isNullOrEmpty()) {
                    req.openId = toUserOpenId
                }

                // The boolean says only whether the request was handed to WeChat; whether the user
                // completed the share comes later through onResp.
                promise.resolve(iwxapi.sendReq(req))
            } catch (e: Exception) {
                promise.reject("SHARE_ERROR", e.message, e)
            }
        } catch (e: Exception) {
            promise.reject("SHARE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun shareImage(options: ReadableMap, promise: Promise) {
        val iwxapi = ensureApi() ?: return promise.reject("NOT_INITIALIZED", "WeChat API not initialized")
        try {
            val scene = options.getInt("scene")
            val toUserOpenId = options.getString("toUserOpenId")

            val imageObj = WXImageObject()
            val imageUrl = options.getString("imageUrl")
            val imagePath = options.getString("imagePath")

            // When both are given the URL wins; the path is used only if the URL is null or empty.
            when {
                !imageUrl.isNullOrEmpty() -> {
                    val bitmap = loadBitmapFromUrl(imageUrl) ?: return promise.reject("INVALID_IMAGE", "Failed to load image from URL")
                    // The full-size image is PNG-encoded without scaling, unlike thumbnails, which
                    // pass through thumbToByteArray.
                    imageObj.imageData = bitmapToByteArray(bitmap)
                }
                !imagePath.isNullOrEmpty() -> {
                    val path = if (imagePath.startsWith("file://")) imagePath.substring(7) else imagePath
                    val bitmap = BitmapFactory.decodeFile(path) ?: return promise.reject("INVALID_IMAGE", "Failed to load image from path")
                    imageObj.imageData = bitmapToByteArray(bitmap)
                }
                else -> {
                    promise.reject("INVALID_PARAMS", "imageUrl or imagePath is required")
                    return
                }
            }

            // An image message carries only the media object, with no title, description or
            // thumbnail.
            val message = WXMediaMessage().apply {
                mediaObject = imageObj
            }

            val req = SendMessageToWX.Req().apply {
                this.message = message
                transaction = "image_${System.currentTimeMillis()}"
                this.scene = scene
                if (scene == SendMessageToWX.Req.WXSceneSpecifiedContact && !toUserOpenId.isNullOrEmpty()) {
                    openId = toUserOpenId
                }
            }

            promise.resolve(iwxapi.sendReq(req))
        } catch (e: Exception) {
            promise.reject("SHARE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun shareWebpage(options: ReadableMap, promise: Promise) {
        val iwxapi = ensureApi() ?: return promise.reject("NOT_INITIALIZED", "WeChat API not initialized")
        try {
            val webpageUrl = options.getString("webpageUrl")
            val title = options.getString("title")
            val description = options.getString("description")
            val scene = options.getInt("scene")
            val toUserOpenId = options.getString("toUserOpenId")
            options.getBoolean("isSecretMessage")

            // Description is optional and may stay null; only the URL and title are checked.
            if (webpageUrl.isNullOrEmpty() || title.isNullOrEmpty()) {
                promise.reject("INVALID_PARAMS", "webpageUrl and title are required")
                return
            }

            val webpageObj = WXWebpageObject().apply {
                this.webpageUrl = webpageUrl
            }

            val message = WXMediaMessage().apply {
                this.title = title
                this.description = description
                mediaObject = webpageObj
            }

            // The thumbnail is optional: if neither source is set, or loading or decoding fails,
            // thumbData stays unset and the share still goes ahead.
            val thumbImageUrl = options.getString("thumbImageUrl")
            val thumbImagePath = options.getString("thumbImagePath")
            when {
                !thumbImageUrl.isNullOrEmpty() -> {
                    loadBitmapFromUrl(thumbImageUrl)?.let {
                        message.thumbData = thumbToByteArray(it)
                    }
                }
                !thumbImagePath.isNullOrEmpty() -> {
                    val path = if (thumbImagePath.startsWith("file://")) thumbImagePath.substring(7) else thumbImagePath
                    BitmapFactory.decodeFile(path)?.let {
                        message.thumbData = thumbToByteArray(it)
                    }
                }
            }

            val req = SendMessageToWX.Req().apply {
                this.message = message
                transaction = "webpage_${System.currentTimeMillis()}"
                this.scene = scene
                if (scene == SendMessageToWX.Req.WXSceneSpecifiedContact && !toUserOpenId.isNullOrEmpty()) {
                    openId = toUserOpenId
                }
            }

            // Any exception thrown while reading options, loading images or building the request
            // is reported as SHARE_ERROR.
            promise.resolve(iwxapi.sendReq(req))
        } catch (e: Exception) {
            promise.reject("SHARE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun shareMusic(options: ReadableMap, promise: Promise) {
        val iwxapi = ensureApi() ?: return promise.reject("NOT_INITIALIZED", "WeChat API not initialized")
        try {
            val musicUrl = options.getString("musicUrl")
            val title = options.getString("title")
            val scene = options.getInt("scene")
            val toUserOpenId = options.getString("toUserOpenId")

            if (musicUrl.isNullOrEmpty() || title.isNullOrEmpty()) {
                promise.reject("INVALID_PARAMS", "musicUrl and title are required")
                return
            }

            val musicObj = WXMusicObject().apply {
                this.musicUrl = musicUrl
                // The low-band and data URLs are copied as given and may be null.
                musicLowBandUrl = options.getString("musicLowBandUrl")
                musicDataUrl = options.getString("musicDataUrl")
                musicLowBandDataUrl = options.getString("musicLowBandDataUrl")
            }

            val message = WXMediaMessage().apply {
                this.title = title
                this.description = options.getString("description")
                mediaObject = musicObj
                // Runs inside apply, so this is the message being built; it fills thumbData only
                // when a thumbnail source loads.
                setThumbImage(this, options)
            }

            val req = SendMessageToWX.Req().apply {
                this.message = message
                transaction = "music_${System.currentTimeMillis()}"
                this.scene = scene
                if (scene == SendMessageToWX.Req.WXSceneSpecifiedContact && !toUserOpenId.isNullOrEmpty()) {
                    openId = toUserOpenId
                }
            }

            promise.resolve(iwxapi.sendReq(req))
        } catch (e: Exception) {
            promise.reject("SHARE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun shareVideo(options: ReadableMap, promise: Promise) {
        val iwxapi = ensureApi() ?: return promise.reject("NOT_INITIALIZED", "WeChat API not initialized")
        try {
            val videoUrl = options.getString("videoUrl")
            val title = options.getString("title")
            val scene = options.getInt("scene")
            val toUserOpenId = options.getString("toUserOpenId")

            if (videoUrl.isNullOrEmpty() || title.isNullOrEmpty()) {
                promise.reject("INVALID_PARAMS", "videoUrl and title are required")
                return
            }

            val videoObj = WXVideoObject().apply {
                this.videoUrl = videoUrl
                videoLowBandUrl = options.getString("videoLowBandUrl")
            }

            val message = WXMediaMessage().apply {
                this.title = title
                this.description = options.getString("description")
                mediaObject = videoObj
                setThumbImage(this, options)
            }

            val req = SendMessageToWX.Req().apply {
                this.message = message
                transaction = "video_${System.currentTimeMillis()}"
                this.scene = scene
                if (scene == SendMessageToWX.Req.WXSceneSpecifiedContact && !toUserOpenId.isNullOrEmpty()) {
                    openId = toUserOpenId
                }
            }

            promise.resolve(iwxapi.sendReq(req))
        } catch (e: Exception) {
            promise.reject("SHARE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun shareMiniProgram(options: ReadableMap, promise: Promise) {
        val iwxapi = ensureApi() ?: return promise.reject("NOT_INITIALIZED", "WeChat API not initialized")
        try {
            val webpageUrl = options.getString("webpageUrl")
            val userName = options.getString("userName")
            val title = options.getString("title")
            // miniProgramType is read as an int and passed through unchecked.
            val miniProgramType = options.getInt("miniProgramType")
            val scene = options.getInt("scene")

            if (webpageUrl.isNullOrEmpty() || userName.isNullOrEmpty() || title.isNullOrEmpty()) {
                promise.reject("INVALID_PARAMS", "webpageUrl, userName and title are required")
                return
            }

            val miniProgramObj = WXMiniProgramObject().apply {
                this.webpageUrl = webpageUrl
                this.userName = userName
                path = options.getString("path")
                this.miniprogramType = miniProgramType
                // Read with getBoolean, so the option must be present as a boolean or the share is
                // rejected through the catch below.
                withShareTicket = options.getBoolean("withShareTicket")
            }

            val message = WXMediaMessage().apply {
                this.title = title
                this.description = options.getString("description")
                mediaObject = miniProgramObj
            }

            val thumbImageUrl = options.getString("thumbImageUrl")
            val thumbImagePath = options.getString("thumbImagePath")
            when {
                !thumbImageUrl.isNullOrEmpty() -> {
                    loadBitmapFromUrl(thumbImageUrl)?.let {
                        message.thumbData = thumbToByteArray(it)
                    }
                }
                !thumbImagePath.isNullOrEmpty() -> {
                    val path = if (thumbImagePath.startsWith("file://")) thumbImagePath.substring(7) else thumbImagePath
                    BitmapFactory.decodeFile(path)?.let {
                        message.thumbData = thumbToByteArray(it)
                    }
                }
            }

            // Unlike the other share methods, no recipient open id is set here, whatever the
            // scene.
            val req = SendMessageToWX.Req().apply {
                this.message = message
                transaction = "miniprogram_${System.currentTimeMillis()}"
                this.scene = scene
            }

            promise.resolve(iwxapi.sendReq(req))
        } catch (e: Exception) {
            promise.reject("SHARE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun shareFile(options: ReadableMap, promise: Promise) {
        val iwxapi = ensureApi() ?: return promise.reject("NOT_INITIALIZED", "WeChat API not initialized")
        try {
            val filePath = options.getString("filePath")
            val fileExtension = options.getString("fileExtension")
            val title = options.getString("title")
            val scene = options.getInt("scene")
            val toUserOpenId = options.getString("toUserOpenId")

            if (filePath.isNullOrEmpty() || fileExtension.isNullOrEmpty() || title.isNullOrEmpty()) {
                promise.reject("INVALID_PARAMS", "filePath, fileExtension and title are required")
                return
            }

            val path = if (filePath.startsWith("file://")) filePath.substring(7) else filePath
            val file = File(path)
            // Existence is checked before reading so a missing file gets its own INVALID_FILE code
            // instead of a generic SHARE_ERROR.
            if (!file.exists()) {
                promise.reject("INVALID_FILE", "File does not exist")
                return
            }

            // Reads the whole file into memory; an I/O failure here ends up as SHARE_ERROR.
            val fileData = file.readBytes()
            val fileObj = WXFileObject().apply {
                this.fileData = fileData
            }

            val message = WXMediaMessage().apply {
                this.title = title
                this.description = options.getString("description")
                mediaObject = fileObj
                setThumbImage(this, options)
            }

            val req = SendMessageToWX.Req().apply {
                this.message = message
                transaction = "file_${System.currentTimeMillis()}"
                this.scene = scene
                if (scene == SendMessageToWX.Req.WXSceneSpecifiedContact && !toUserOpenId.isNullOrEmpty()) {
                    openId = toUserOpenId
                }
            }

            promise.resolve(iwxapi.sendReq(req))
        } catch (e: Exception) {
            promise.reject("SHARE_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun sendAuthRequest(options: ReadableMap, promise: Promise) {
        val iwxapi = ensureApi() ?: return promise.reject("NOT_INITIALIZED", "WeChat API not initialized")
        try {
            val scope = options.getString("scope")
            val state = options.getString("state")
            options.getBoolean("nonautomatic")

            if (scope.isNullOrEmpty()) {
                promise.reject("INVALID_PARAMS", "scope is required")
                return
            }

            // The state string is echoed back in the SendAuth.Resp handled by onResp, so
            // JavaScript can match a response to its request.
            val req = SendAuth.Req().apply {
                this.scope = scope
                this.state = state
            }

            // Resolves once the login request is handed over; the authorization code itself
            // arrives later in the RESPONSE_EVENT payload.
            promise.resolve(iwxapi.sendReq(req))
        } catch (e: Exception) {
            promise.reject("AUTH_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun pay(options: ReadableMap, promise: Promise) {
        val iwxapi = ensureApi() ?: return promise.reject("NOT_INITIALIZED", "WeChat API not initialized")
        try {
            val partnerId = options.getString("partnerId")
            val prepayId = options.getString("prepayId")
            val nonceStr = options.getString("nonceStr")
            val timeStamp = options.getString("timeStamp")
            // The option key is "package" and it is copied into PayReq's packageValue below.
            val packageStr = options.getString("package")
            val sign = options.getString("sign")

            if (partnerId.isNullOrEmpty() || prepayId.isNullOrEmpty() || nonceStr.isNullOrEmpty() ||
                timeStamp.isNullOrEmpty() || packageStr.isNullOrEmpty() || sign.isNullOrEmpty()) {
                promise.reject("INVALID_PARAMS", "All payment parameters are required")
                return
            }

            val req = PayReq().apply {
                // Taken from the last successful registerApp rather than from the options, so
                // payment always uses the registered app id.
                appId = registeredAppId
                this.partnerId = partnerId
                this.prepayId = prepayId
                this.nonceStr = nonceStr
                this.timeStamp = timeStamp
                this.packageValue = packageStr
                this.sign = sign
            }

            // True means the payment request reached WeChat; the payment outcome comes through
            // onResp as a PayResp.
            promise.resolve(iwxapi.sendReq(req))
        } catch (e: Exception) {
            promise.reject("PAY_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun launchMiniProgram(options: ReadableMap, promise: Promise) {
        val iwxapi = ensureApi() ?: return promise.reject("NOT_INITIALIZED", "WeChat API not initialized")
        try {
            val userName = options.getString("userName")
            val miniProgramType = options.getInt("miniProgramType")

            if (userName.isNullOrEmpty()) {
                promise.reject("INVALID_PARAMS", "userName is required")
                return
            }

            // path is optional and may be null; any extMsg the mini program returns comes back
            // through onResp.
            val req = WXLaunchMiniProgram.Req().apply {
                this.userName = userName
                path = options.getString("path")
                this.miniprogramType = miniProgramType
            }

            promise.resolve(iwxapi.sendReq(req))
        } catch (e: Exception) {
            promise.reject("LAUNCH_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun openCustomerServiceChat(options: ReadableMap, promise: Promise) {
        val iwxapi = ensureApi() ?: return promise.reject("NOT_INITIALIZED", "WeChat API not initialized")
        try {
            val corpId = options.getString("corpId")
            val url = options.getString("url")

            if (corpId.isNullOrEmpty() || url.isNullOrEmpty()) {
                promise.reject("INVALID_PARAMS", "corpId and url are required")
                return
            }

            val req = WXOpenCustomerServiceChat.Req().apply {
                this.corpId = corpId
                this.url = url
            }

            // Both corpId and url must be non-empty; as with the other requests, the resolved
            // value only reports hand-off.
            promise.resolve(iwxapi.sendReq(req))
        } catch (e: Exception) {
            promise.reject("OPEN_CS_ERROR", e.message, e)
        }
    }

    /**
     * Shared by the music, video and file shares; the URL wins over the path, and a failed load
     * leaves thumbData untouched instead of failing the share.
     */
    private fun setThumbImage(message: WXMediaMessage, options: ReadableMap) {
        val thumbImageUrl = options.getString("thumbImageUrl")
        val thumbImagePath = options.getString("thumbImagePath")
        when {
            !thumbImageUrl.isNullOrEmpty() -> {
                loadBitmapFromUrl(thumbImageUrl)?.let {
                    message.thumbData = thumbToByteArray(it)
                }
            }
            !thumbImagePath.isNullOrEmpty() -> {
                val path = if (thumbImagePath.startsWith("file://")) thumbImagePath.substring(7) else thumbImagePath
                BitmapFactory.decodeFile(path)?.let {
                    message.thumbData = thumbToByteArray(it)
                }
            }
        }
    }

    /**
     * Downloads synchronously, so the calling share method blocks until the image arrives; any
     * failure, including a bad URL, network error or non-image body, yields null.
     */
    private fun loadBitmapFromUrl(urlString: String): Bitmap? {
        return try {
            val connection = URL(urlString).openConnection() as HttpURLConnection
            try {
                connection.doInput = true
                connection.connect()
                // use closes the stream even when decoding fails, and decodeStream returns null
                // for data it cannot decode.
                connection.inputStream.use { BitmapFactory.decodeStream(it) }
            } finally {
                // The finally runs before the outer catch, so the connection is released on both
                // success and failure.
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Callers treat null as "no image": shareImage rejects with INVALID_IMAGE, and
            // thumbnail paths simply skip the thumbnail.
            null
        }
    }

    /**
     * PNG is lossless, so the quality value has no effect and the byte size depends only on the
     * pixel count and content.
     */
    private fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
        return output.toByteArray()
    }

    /**
     * WeChat refuses a thumbnail over 64 KB, so the bitmap is first scaled to at most THUMB_SIZE
     * pixels a side, where even an uncompressed PNG stays under that.
     */
    private fun thumbToByteArray(bitmap: Bitmap): ByteArray {
        // Uses the longer side: a 480 by 240 bitmap gives scale min(1, 120/480) = 0.25 and becomes
        // 120 by 60, while a 60 by 30 bitmap keeps scale 1 and its size.
        val scale = minOf(1f, THUMB_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height))
        // Keeps very thin images valid: 2000 by 5 scales by 0.06 to a height of 0.3, which
        // truncates to 0 and is raised to 1.
        val width = maxOf(1, (bitmap.width * scale).toInt())
        val height = maxOf(1, (bitmap.height * scale).toInt())
        return bitmapToByteArray(Bitmap.createScaledBitmap(bitmap, width, height, true))
    }

    companion object {
        /**
         * Must match the name JavaScript looks up, since getName returns it.
         */
        private const val MODULE_NAME = "WeChat"
        /**
         * Event names JavaScript subscribes to for SDK requests and responses respectively.
         */
        private const val REQUEST_EVENT = "WeChatRequest"
        private const val RESPONSE_EVENT = "WeChatResponse"
        /**
         * Upper bound, in pixels, on each side of a thumbnail produced by thumbToByteArray.
         */
        private const val THUMB_SIZE = 120

        /**
         * Volatile so a module set in init on one thread is seen by getInstance on another; each
         * new module overwrites it.
         */
        @Volatile
        private var instance: WeChatModule? = null

        /**
         * Returns the last constructed module, or null if none has been built yet.
         */
        fun getInstance(): WeChatModule? = instance
    }
}
