/*
 * Exposes Alibaba Cloud OSS to React Native JavaScript as a native module. JS first calls
 * initialize with an endpoint and credential settings, which builds one shared OSS client;
 * uploadObject, downloadObject, multipartUpload, listObjects and signUrl all go through
 * withClient, which rejects with NOT_INITIALIZED until that client exists. Uploads, downloads and
 * resumable uploads run asynchronously in the SDK and are stored in taskMap under a taskId so
 * cancelTask can stop them. Each completion callback removes its entry, settles the promise and
 * emits a state event, while progress callbacks stream progress events. When the host is
 * destroyed, every stored task is cancelled and the client is dropped.
 */
package com.PriraLin.app.oss

import android.net.Uri
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask
import com.alibaba.sdk.android.oss.model.GetObjectRequest
import com.alibaba.sdk.android.oss.model.GetObjectResult
import com.alibaba.sdk.android.oss.model.ListObjectsRequest
import com.alibaba.sdk.android.oss.model.ListObjectsResult
import com.alibaba.sdk.android.oss.model.OSSResult
import com.alibaba.sdk.android.oss.model.ObjectMetadata
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest
import com.alibaba.sdk.android.oss.model.ResumableUploadResult
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AliyunOSSModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context), LifecycleEventListener {

  /**
   * Holds the running upload, download and multipart tasks by taskId, and nothing else; list
   * requests are never stored, so they cannot be cancelled. A taskId supplied by JS is used as
   * given, so reusing one replaces the stored task and cancelTask then reaches only the newest.
   */
  private val taskMap = ConcurrentHashMap<String, OSSAsyncTask<out OSSResult>>()
  /**
   * Null until initialize succeeds and again after onHostDestroy; withClient checks it before
   * every object operation.
   */
  private var ossClient: OSS? = null

  init {
    // Registers for host lifecycle callbacks so onHostDestroy can cancel in-flight transfers.
    context.addLifecycleEventListener(this)
  }

  override fun getName(): String = MODULE_NAME

  override fun onHostResume() = Unit

  override fun onHostPause() = Unit

  /**
   * Cancels the stored tasks and then clears the map. Any later call rejects with NOT_INITIALIZED
   * until initialize runs again.
   */
  override fun onHostDestroy() {
    taskMap.values.forEach { it.cancel() }
    taskMap.clear()
    ossClient = null
  }

  @ReactMethod
  fun initialize(options: ReadableMap, promise: Promise) {
    // Any exception from building the credential provider or the client, such as the
    // IllegalArgumentException for a missing key, lands in the catch below and becomes INIT_ERROR.
    // Calling this again replaces the client, but tasks started on the old client stay in taskMap.
    try {
      val endpoint = options.getStringOrNull("endpoint")
      val credentialOptions = options.getMap("credentialProvider")
      // An empty endpoint string is rejected the same way as a missing one, because
      // getStringOrNull passes empty strings through.
      if (endpoint.isNullOrEmpty() || credentialOptions == null) {
        promise.reject("INIT_ERROR", "endpoint and credentialProvider are required")
        return
      }
      val credentialProvider = buildCredentialProvider(credentialOptions)
      // A missing configuration map is passed as null and yields the SDK's default
      // ClientConfiguration.
      val config = buildClientConfiguration(options.getMap("configuration"))
      ossClient = OSSClient(context, endpoint, credentialProvider, config)
      promise.resolve(null)
    } catch (error: Throwable) {
      promise.reject("INIT_ERROR", error.message, error)
    }
  }

  @ReactMethod
  fun isInitialized(promise: Promise) {
    promise.resolve(ossClient != null)
  }

  @ReactMethod
  fun uploadObject(options: ReadableMap, promise: Promise) {
    withClient(promise) { client ->
      val bucket = options.getStringOrNull("bucket")
      val objectKey = options.getStringOrNull("objectKey")
      val filePath = options.getStringOrNull("filePath")

      if (bucket.isNullOrEmpty() || objectKey.isNullOrEmpty() || filePath.isNullOrEmpty()) {
        promise.reject("UPLOAD_ERROR", "bucket, objectKey and filePath are required")
        return@withClient
      }

      // Without a taskId from JS, a random UUID is used; JS learns it only from the resolved
      // result or from the events.
      val taskId = options.getStringOrNull("taskId") ?: UUID.randomUUID().toString()
      val request = PutObjectRequest(bucket, objectKey, normalizeFilePath(filePath))

      // Only string, number and boolean entries survive toStringMap, so a number such as 3 is
      // stored as the user metadata value "3.0".
      options.getMap("metadata")?.let { metadataMap ->
        val metadata = request.metadata ?: ObjectMetadata()
        metadataMap.toStringMap().forEach { (key, value) ->
          metadata.addUserMetadata(key, value)
        }
        request.metadata = metadata
      }

      request.progressCallback = object : OSSProgressCallback<PutObjectRequest> {
        override fun onProgress(request: PutObjectRequest?, currentSize: Long, totalSize: Long) {
          sendProgressEvent(taskId, "upload", currentSize, totalSize, bucket, objectKey)
        }
      }

      // The callbacks remove the entry under the same lock, so a task that finishes on the SDK's
      // thread before it is stored here is still removed.
      synchronized(taskMap) {
        val task = client.asyncPutObject(request, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
          override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
            synchronized(taskMap) { taskMap.remove(taskId) }
            val resultMap = Arguments.createMap()
            resultMap.putString("taskId", taskId)
            resultMap.putString("eTag", result?.eTag)
            resultMap.putString("requestId", result?.requestId)
            promise.resolve(resultMap)
            sendStateEvent(taskId, "success", bucket, objectKey)
          }

          override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
            synchronized(taskMap) { taskMap.remove(taskId) }
            val error = clientException ?: serviceException ?: RuntimeException("Unknown upload error")
            promise.reject("UPLOAD_ERROR", error.message, error)
            sendStateEvent(taskId, "error", bucket, objectKey, error.message)
          }
        })

        // Stored while still holding the lock, so a callback that fires early blocks on its remove
        // until this put is done, then removes the entry.
        taskMap[taskId] = task
      }
    }
  }

  @ReactMethod
  fun downloadObject(options: ReadableMap, promise: Promise) {
    withClient(promise) { client ->
      val bucket = options.getStringOrNull("bucket")
      val objectKey = options.getStringOrNull("objectKey")
      val destination = options.getStringOrNull("destinationPath")

      if (bucket.isNullOrEmpty() || objectKey.isNullOrEmpty() || destination.isNullOrEmpty()) {
        promise.reject("DOWNLOAD_ERROR", "bucket, objectKey and destinationPath are required")
        return@withClient
      }

      val taskId = options.getStringOrNull("taskId") ?: UUID.randomUUID().toString()
      val request = GetObjectRequest(bucket, objectKey)
      request.setProgressListener(object : OSSProgressCallback<GetObjectRequest> {
        override fun onProgress(request: GetObjectRequest?, currentSize: Long, totalSize: Long) {
          sendProgressEvent(taskId, "download", currentSize, totalSize, bucket, objectKey)
        }
      })

      synchronized(taskMap) {
        val task = client.asyncGetObject(request, object : OSSCompletedCallback<GetObjectRequest, GetObjectResult> {
          override fun onSuccess(request: GetObjectRequest?, result: GetObjectResult?) {
            synchronized(taskMap) { taskMap.remove(taskId) }
            try {
              // Runs after the SDK reports success, on the callback thread. The map entry is
              // already gone by then, so a cancelTask during the file write rejects with
              // CANCEL_ERROR.
              val targetFile = File(normalizeFilePath(destination))
              // Creates missing parent folders. FileOutputStream then truncates any existing file
              // at the target path.
              targetFile.parentFile?.mkdirs()
              writeStreamToFile(result?.objectContent, targetFile)
              val resultMap = Arguments.createMap()
              resultMap.putString("taskId", taskId)
              resultMap.putString("bucket", bucket)
              resultMap.putString("objectKey", objectKey)
              // JS numbers are doubles, so the length is sent as a double, and as 0.0 when the SDK
              // returned no result.
              resultMap.putDouble("contentLength", result?.contentLength?.toDouble() ?: 0.0)
              resultMap.putString("filePath", targetFile.absolutePath)
              promise.resolve(resultMap)
              sendStateEvent(taskId, "success", bucket, objectKey)
            } catch (error: Throwable) {
              // A failure while writing the file still rejects with DOWNLOAD_ERROR and emits an
              // error state, even though the SDK request itself succeeded.
              promise.reject("DOWNLOAD_ERROR", error.message, error)
              sendStateEvent(taskId, "error", bucket, objectKey, error.message)
            }
          }

          override fun onFailure(request: GetObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
            synchronized(taskMap) { taskMap.remove(taskId) }
            val error = clientException ?: serviceException ?: RuntimeException("Unknown download error")
            promise.reject("DOWNLOAD_ERROR", error.message, error)
            sendStateEvent(taskId, "error", bucket, objectKey, error.message)
          }
        })

        taskMap[taskId] = task
      }
    }
  }

  @ReactMethod
  fun multipartUpload(options: ReadableMap, promise: Promise) {
    withClient(promise) { client ->
      val bucket = options.getStringOrNull("bucket")
      val objectKey = options.getStringOrNull("objectKey")
      val filePath = options.getStringOrNull("filePath")

      if (bucket.isNullOrEmpty() || objectKey.isNullOrEmpty() || filePath.isNullOrEmpty()) {
        promise.reject("MULTIPART_ERROR", "bucket, objectKey and filePath are required")
        return@withClient
      }

      val taskId = options.getStringOrNull("taskId") ?: UUID.randomUUID().toString()
      // The resume records for this upload are kept in this directory, which defaults to a folder
      // under the app cache; the SDK needs it to exist.
      val recordDir = options.getStringOrNull("recordDirectory") ?: File(context.cacheDir, "aliyun_oss_record").absolutePath
      // mkdirs returns false when the folder already exists, and that result is ignored. A folder
      // that cannot be created only shows up later, when the SDK fails.
      File(recordDir).mkdirs()
      val metadata = ObjectMetadata()
      options.getMap("metadata")?.toStringMap()?.forEach { (k, v) -> metadata.addUserMetadata(k, v) }

      val request = ResumableUploadRequest(bucket, objectKey, normalizeFilePath(filePath), metadata, recordDir)
      request.progressCallback = object : OSSProgressCallback<ResumableUploadRequest> {
        override fun onProgress(request: ResumableUploadRequest?, currentSize: Long, totalSize: Long) {
          sendProgressEvent(taskId, "multipart", currentSize, totalSize, bucket, objectKey)
        }
      }

      synchronized(taskMap) {
        val task = client.asyncResumableUpload(request, object : OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult> {
          override fun onSuccess(request: ResumableUploadRequest?, result: ResumableUploadResult?) {
            synchronized(taskMap) { taskMap.remove(taskId) }
            val resultMap = Arguments.createMap()
            resultMap.putString("taskId", taskId)
            resultMap.putString("eTag", result?.eTag)
            resultMap.putString("requestId", result?.requestId)
            resultMap.putString("bucket", bucket)
            resultMap.putString("objectKey", objectKey)
            promise.resolve(resultMap)
            sendStateEvent(taskId, "success", bucket, objectKey)
          }

          override fun onFailure(request: ResumableUploadRequest?, clientException: ClientException?, serviceException: ServiceException?) {
            synchronized(taskMap) { taskMap.remove(taskId) }
            val error = clientException ?: serviceException ?: RuntimeException("Multipart upload error")
            promise.reject("MULTIPART_ERROR", error.message, error)
            sendStateEvent(taskId, "error", bucket, objectKey, error.message)
          }
        })

        taskMap[taskId] = task
      }
    }
  }

  @ReactMethod
  fun listObjects(options: ReadableMap, promise: Promise) {
    withClient(promise) { client ->
      val bucket = options.getStringOrNull("bucket")
      if (bucket.isNullOrEmpty()) {
        promise.reject("LIST_ERROR", "bucket is required")
        return@withClient
      }

      val request = ListObjectsRequest(bucket)
      options.getStringOrNull("delimiter")?.let { request.delimiter = it }
      options.getStringOrNull("marker")?.let { request.marker = it }
      options.getStringOrNull("prefix")?.let { request.prefix = it }
      // maxKeys arrives as a double and is truncated, so 99.9 requests 99 keys.
      options.getDoubleOrNull("maxKeys")?.let { request.maxKeys = it.toInt() }

      // Unlike the transfers, this task is not put in taskMap and has no taskId, progress or state
      // events; only the promise reports the outcome.
      client.asyncListObjects(request, object : OSSCompletedCallback<ListObjectsRequest, ListObjectsResult> {
        override fun onSuccess(request: ListObjectsRequest?, result: ListObjectsResult?) {
          val resultMap = Arguments.createMap()
          resultMap.putString("bucketName", result?.bucketName)
          resultMap.putString("prefix", result?.prefix)
          resultMap.putString("marker", result?.marker)
          resultMap.putString("nextMarker", result?.nextMarker)
          resultMap.putBoolean("isTruncated", result?.isTruncated ?: false)

          val objectsArray = Arguments.createArray()
          result?.objectSummaries?.forEach { summary ->
            val summaryMap = Arguments.createMap()
            summaryMap.putString("key", summary.key)
            summaryMap.putDouble("size", summary.size.toDouble())
            // Sent as epoch milliseconds in string form, or null when the SDK gives no date.
            summaryMap.putString("lastModified", summary.lastModified?.time?.toString())
            summaryMap.putString("eTag", summary.eTag)
            objectsArray.pushMap(summaryMap)
          }
          resultMap.putArray("objects", objectsArray)

          val prefixArray = Arguments.createArray()
          // Filled only when a delimiter was sent, since common prefixes group keys by that
          // delimiter.
          result?.commonPrefixes?.forEach { prefixArray.pushString(it) }
          resultMap.putArray("commonPrefixes", prefixArray)

          promise.resolve(resultMap)
        }

        override fun onFailure(request: ListObjectsRequest?, clientException: ClientException?, serviceException: ServiceException?) {
          val error = clientException ?: serviceException ?: RuntimeException("List objects error")
          promise.reject("LIST_ERROR", error.message, error)
        }
      })
    }
  }

  @ReactMethod
  fun signUrl(options: ReadableMap, promise: Promise) {
    withClient(promise) { client ->
      val bucket = options.getStringOrNull("bucket")
      val objectKey = options.getStringOrNull("objectKey")
      // A missing expiration defaults to 60. toLong truncates fractions, so 90.9 becomes 90.
      val expires = options.getDoubleOrNull("expiration") ?: 60.0
      if (bucket.isNullOrEmpty() || objectKey.isNullOrEmpty()) {
        promise.reject("SIGN_ERROR", "bucket and objectKey are required")
        return@withClient
      }
      try {
        // Signing is done locally and synchronously, so any exception is caught here rather than
        // reported through an SDK callback.
        val url = client.presignConstrainedObjectURL(bucket, objectKey, expires.toLong())
        promise.resolve(url)
      } catch (error: Throwable) {
        promise.reject("SIGN_ERROR", error.message, error)
      }
    }
  }

  @ReactMethod
  fun cancelTask(taskId: String, promise: Promise) {
    // Removing the entry first makes a second cancel of the same id reject with CANCEL_ERROR. The
    // task's own completion callback later removes nothing.
    val task = taskMap.remove(taskId)
    if (task == null) {
      promise.reject("CANCEL_ERROR", "No task found for id: $taskId")
      return
    }
    // The promise resolves as soon as cancel is requested. The transfer's own promise is settled
    // separately by its callback.
    task.cancel()
    promise.resolve(null)
  }

  private fun withClient(promise: Promise, block: (OSS) -> Unit) {
    // Reads the field once, so the block keeps the same client even if onHostDestroy clears the
    // field meanwhile.
    val client = ossClient
    if (client == null) {
      promise.reject("NOT_INITIALIZED", "Aliyun OSS client has not been initialized")
      return
    }
    block(client)
  }

  private fun buildClientConfiguration(options: ReadableMap?): ClientConfiguration {
    val config = ClientConfiguration()
    if (options != null) {
      // Timeouts and counts come from JS as doubles and are truncated to Int, so 1500.7 becomes
      // 1500. Keys that are absent or null leave the SDK defaults.
      options.getDoubleOrNull("connectionTimeout")?.let { config.connectionTimeout = it.toInt() }
      options.getDoubleOrNull("socketTimeout")?.let { config.socketTimeout = it.toInt() }
      options.getDoubleOrNull("maxConcurrentRequest")?.let { config.maxConcurrentRequest = it.toInt() }
      options.getDoubleOrNull("maxErrorRetry")?.let { config.maxErrorRetry = it.toInt() }
      // Unlike the numeric fields, this is always written when a configuration map is present, so
      // leaving checkCRC64 out turns CRC64 checking off.
      config.isCheckCRC64 = options.getBooleanOrFalse("checkCRC64")
    }
    return config
  }

  private fun buildCredentialProvider(options: ReadableMap): OSSCredentialProvider {
    // Lowercased with Locale.ROOT so "STS" or "Ak" match the branches in any device locale. A
    // missing type becomes null and falls through to the unsupported-type error.
    val type = options.getStringOrNull("type")?.lowercase(Locale.ROOT)
    return when (type) {
      "ak" -> {
        val accessKeyId = options.getStringOrNull("accessKeyId")
        val accessKeySecret = options.getStringOrNull("accessKeySecret")
        if (accessKeyId.isNullOrEmpty() || accessKeySecret.isNullOrEmpty()) {
          throw IllegalArgumentException("accessKeyId and accessKeySecret are required for ak credential type")
        }
        OSSPlainTextAKSKCredentialProvider(accessKeyId, accessKeySecret)
      }
      "sts" -> {
        val accessKeyId = options.getStringOrNull("accessKeyId")
        val accessKeySecret = options.getStringOrNull("accessKeySecret")
        val securityToken = options.getStringOrNull("securityToken")
        if (accessKeyId.isNullOrEmpty() || accessKeySecret.isNullOrEmpty() || securityToken.isNullOrEmpty()) {
          throw IllegalArgumentException("accessKeyId, accessKeySecret and securityToken are required for sts credential type")
        }
        OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken)
      }
      "federation" -> {
        val authServerUrl = options.getStringOrNull("authServerUrl")
        if (authServerUrl.isNullOrEmpty()) {
          throw IllegalArgumentException("authServerUrl is required for federation credential type")
        }
        // Optional extra HTTP headers for the auth server request; non-string values are converted
        // by toStringMap.
        val headers = options.getMap("headers")?.toStringMap()
        // The SDK calls this provider whenever it needs a token, and it fetches fresh credentials
        // over HTTP each time.
        AuthServerCredentialProvider(authServerUrl, headers)
      }
      else -> throw IllegalArgumentException("Unsupported credential type. Use ak, sts or federation")
    }
  }

  private class AuthServerCredentialProvider(
    private val url: String,
    private val headers: Map<String, String>?
  ) : OSSFederationCredentialProvider() {

    /**
     * Blocking HTTP GET to the auth server, run on whichever SDK thread needs credentials. Each
     * timeout is 10 seconds.
     */
    override fun getFederationToken(): OSSFederationToken {
      val connection = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 10_000
        readTimeout = 10_000
        // Headers must be set before inputStream is read below, because reading the stream opens
        // the connection.
        headers?.forEach { (k, v) -> setRequestProperty(k, v) }
      }
      return try {
        // A non-2xx response makes inputStream throw, and a body that is not JSON makes JSONObject
        // throw. Either way the error propagates to the SDK request that needed the token.
        val response = connection.inputStream.use { input ->
          BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
            reader.readText()
          }
        }
        val json = JSONObject(response)
        // The token fields may be wrapped in a "Credentials" object
        val credentialJson = if (json.has("Credentials")) json.getJSONObject("Credentials") else json
        // getString throws JSONException if any of the four fields is missing, so a partial
        // response never yields a token.
        OSSFederationToken(
          credentialJson.getString("AccessKeyId"),
          credentialJson.getString("AccessKeySecret"),
          credentialJson.getString("SecurityToken"),
          credentialJson.getString("Expiration")
        )
      } finally {
        // Runs on both success and failure, so a failed request does not leave the connection
        // open.
        connection.disconnect()
      }
    }
  }

  private fun normalizeFilePath(path: String): String {
    if (path.startsWith("file://")) {
      val uri = Uri.parse(path)
      return uri.path ?: path
    }
    return path
  }

  private fun writeStreamToFile(inputStream: InputStream?, target: File) {
    // Reached when the SDK's result or its content stream is null; the download callback catches
    // this and rejects with DOWNLOAD_ERROR.
    if (inputStream == null) {
      throw IllegalArgumentException("Response stream is null")
    }
    // Both streams are closed even if the file cannot be opened or the copy fails, which also
    // releases the response body.
    inputStream.use { input -> FileOutputStream(target).use { output -> input.copyTo(output) } }
  }

  /**
   * Sizes are converted to doubles because the JS bridge has no Long. direction is "upload",
   * "download" or "multipart", so one listener can tell the three transfer kinds apart.
   */
  private fun sendProgressEvent(taskId: String, direction: String, current: Long, total: Long, bucket: String?, objectKey: String?) {
    val params = Arguments.createMap()
    params.putString("taskId", taskId)
    params.putString("direction", direction)
    params.putDouble("current", current.toDouble())
    params.putDouble("total", total.toDouble())
    params.putString("bucket", bucket)
    params.putString("objectKey", objectKey)
    sendEvent(PROGRESS_EVENT, params)
  }

  /**
   * The error key is added only when a message exists. An exception with a null message still
   * gives state "error", just without an error field.
   */
  private fun sendStateEvent(taskId: String, state: String, bucket: String?, objectKey: String?, errorMessage: String? = null) {
    val params = Arguments.createMap()
    params.putString("taskId", taskId)
    params.putString("state", state)
    params.putString("bucket", bucket)
    params.putString("objectKey", objectKey)
    if (errorMessage != null) {
      params.putString("error", errorMessage)
    }
    sendEvent(STATE_EVENT, params)
  }

  private fun sendEvent(eventName: String, params: WritableMap) {
    // Events are dropped when no React instance is active, for example during a reload, because
    // there is no JS side to receive them.
    if (context.hasActiveReactInstance()) {
      context
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, params)
    }
  }

  /**
   * Flattens a JS map to strings for OSS metadata and HTTP headers. Null, map and array values are
   * skipped, and a null string becomes "".
   */
  private fun ReadableMap.toStringMap(): Map<String, String> {
    val resultMap = HashMap<String, String>()
    val iterator = keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      when (getType(key)) {
        ReadableType.String -> {
          resultMap[key] = getString(key) ?: ""
        }
        ReadableType.Number -> resultMap[key] = getDouble(key).toString()
        ReadableType.Boolean -> resultMap[key] = getBoolean(key).toString()
        else -> Unit
      }
    }
    return resultMap
  }

  private fun ReadableMap.getStringOrNull(key: String): String? {
    // Treats an explicit JS null the same as a missing key. Callers that need a value add their
    // own empty-string check.
    return if (hasKey(key) && !isNull(key)) getString(key) else null
  }

  private fun ReadableMap.getDoubleOrNull(key: String): Double? {
    return if (hasKey(key) && !isNull(key)) getDouble(key) else null
  }

  /**
   * Returns false both when the key is absent and when it is null.
   */
  private fun ReadableMap.getBooleanOrFalse(key: String): Boolean {
    return if (hasKey(key) && !isNull(key)) getBoolean(key) else false
  }

  companion object {
    /**
     * JS looks the module up by this name, and subscribes to the two event names below to receive
     * progress and state updates.
     */
    private const val MODULE_NAME = "AliyunOSS"
    private const val PROGRESS_EVENT = "AliyunOSSProgress"
    private const val STATE_EVENT = "AliyunOSSState"
  }
}
