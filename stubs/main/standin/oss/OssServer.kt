/*
 * Stand-in for Aliyun's OSS service, which can't be had here: a small OSS server on the JDK's
 * HttpServer that keeps objects in memory and answers the path-style requests (/bucket/key) of the
 * real OSS Android SDK: put, get, list, the multipart calls and presigned GETs, plus an auth-server
 * route that issues temporary credentials for federation.
 */
package standin.oss

import com.alibaba.sdk.android.oss.common.utils.CRC64
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class OssServer private constructor(
  private val server: HttpServer,
  val accessKeyId: String,
  val accessKeySecret: String
) {
  val endpoint: String get() = "http://127.0.0.1:${server.address.port}"
  val authServerUrl: String get() = "$endpoint$AUTH_PATH"

  private class StoredObject(val bytes: ByteArray, val metadata: Map<String, String>, val lastModified: Date) {
    val eTag = "\"" + md5(bytes) + "\""
    val crc64 = crc64(bytes)
  }

  private class Upload(val bucket: String, val key: String, val metadata: Map<String, String>) {
    val parts = ConcurrentHashMap<Int, StoredObject>()
  }

  private val objects = ConcurrentHashMap<String, StoredObject>()
  private val uploads = ConcurrentHashMap<String, Upload>()
  private val issuedKeys = ConcurrentHashMap.newKeySet<String>()

  init {
    server.createContext("/") { exchange ->
      try {
        handle(exchange)
      } catch (error: Exception) {
        sendError(exchange, 500, "InternalError", error.toString())
      } finally {
        exchange.close()
      }
    }
    server.executor = Executors.newCachedThreadPool { runnable -> Thread(runnable, "oss-server").apply { isDaemon = true } }
    server.start()
  }

  fun stop() = server.stop(0)

  private fun handle(exchange: HttpExchange) {
    exchange.responseHeaders.add("x-oss-request-id", token(24))
    val path = exchange.requestURI.rawPath
    val query = parseQuery(exchange.requestURI.rawQuery)
    if (path == AUTH_PATH) return issueCredentials(exchange)

    val keyId = if ("OSSAccessKeyId" in query) query.getValue("OSSAccessKeyId") else
      exchange.requestHeaders.getFirst("Authorization")?.removePrefix("OSS ")?.substringBefore(':')
    if (keyId != accessKeyId && keyId !in issuedKeys) {
      return sendError(exchange, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.")
    }
    val expires = query["Expires"]?.toLongOrNull()
    if (expires != null && expires * 1000 < System.currentTimeMillis()) {
      return sendError(exchange, 403, "AccessDenied", "Request has expired.")
    }

    val segments = path.removePrefix("/").split("/", limit = 2)
    val bucket = decode(segments[0])
    val key = decode(segments.getOrElse(1) { "" })
    val method = exchange.requestMethod
    when {
      key.isEmpty() && method == "GET" -> listObjects(exchange, bucket, query)
      method == "POST" && "uploads" in query -> initiateUpload(exchange, bucket, key)
      method == "PUT" && "uploadId" in query -> uploadPart(exchange, query)
      method == "POST" && "uploadId" in query -> completeUpload(exchange, query)
      method == "GET" && "uploadId" in query -> listParts(exchange, query)
      method == "DELETE" && "uploadId" in query -> abortUpload(exchange, query)
      method == "PUT" -> putObject(exchange, bucket, key)
      method == "GET" -> getObject(exchange, bucket, key)
      else -> sendError(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.")
    }
  }

  private fun issueCredentials(exchange: HttpExchange) {
    val keyId = "STS." + token(16)
    issuedKeys.add(keyId)
    val expiration = isoDate(Date(System.currentTimeMillis() + 3_600_000L)).replace(".000", "")
    val body = """{"StatusCode":200,"Credentials":{"AccessKeyId":"$keyId","AccessKeySecret":"${token(30)}",""" +
      """"SecurityToken":"${token(40)}","Expiration":"$expiration"}}"""
    send(exchange, 200, body.toByteArray(), "application/json")
  }

  private fun putObject(exchange: HttpExchange, bucket: String, key: String) {
    val metadata = exchange.requestHeaders.filterKeys { it.lowercase(Locale.ROOT).startsWith(META_PREFIX) }
      .map { (name, values) -> name.lowercase(Locale.ROOT) to values.first() }.toMap()
    val stored = StoredObject(exchange.requestBody.readBytes(), metadata, Date())
    objects["$bucket/$key"] = stored
    exchange.responseHeaders.add("ETag", stored.eTag)
    exchange.responseHeaders.add(CRC_HEADER, stored.crc64)
    send(exchange, 200, ByteArray(0))
  }

  private fun getObject(exchange: HttpExchange, bucket: String, key: String) {
    val stored = objects["$bucket/$key"]
      ?: return sendError(exchange, 404, "NoSuchKey", "The specified key does not exist.")
    exchange.responseHeaders.add("ETag", stored.eTag)
    exchange.responseHeaders.add("Last-Modified", httpDate(stored.lastModified))
    exchange.responseHeaders.add(CRC_HEADER, stored.crc64)
    stored.metadata.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
    send(exchange, 200, stored.bytes, "application/octet-stream")
  }

  private fun listObjects(exchange: HttpExchange, bucket: String, query: Map<String, String>) {
    val prefix = query["prefix"] ?: ""
    val marker = query["marker"] ?: ""
    val delimiter = query["delimiter"] ?: ""
    val maxKeys = query["max-keys"]?.toIntOrNull() ?: 100
    val keys = objects.keys.filter { it.startsWith("$bucket/") }.map { it.substringAfter('/') }
      .filter { it.startsWith(prefix) && it > marker }.sorted()
    val contents = StringBuilder()
    val commonPrefixes = LinkedHashSet<String>()
    var count = 0
    var nextMarker = ""
    var truncated = false
    for (key in keys) {
      val rest = key.substring(prefix.length)
      val commonPrefix = if (delimiter.isNotEmpty() && delimiter in rest) prefix + rest.substringBefore(delimiter) + delimiter else null
      if (commonPrefix != null && commonPrefix in commonPrefixes) continue
      if (count == maxKeys) {
        truncated = true
        break
      }
      count++
      nextMarker = key
      if (commonPrefix != null) {
        commonPrefixes.add(commonPrefix)
      } else {
        val stored = objects.getValue("$bucket/$key")
        contents.append("<Contents><Key>${xml(key)}</Key><LastModified>${isoDate(stored.lastModified)}</LastModified>")
          .append("<ETag>${xml(stored.eTag)}</ETag><Type>Normal</Type><Size>${stored.bytes.size}</Size>")
          .append("<StorageClass>Standard</StorageClass></Contents>")
      }
    }
    val body = "<ListBucketResult><Name>${xml(bucket)}</Name><Prefix>${xml(prefix)}</Prefix>" +
      "<Marker>${xml(marker)}</Marker><MaxKeys>$maxKeys</MaxKeys><Delimiter>${xml(delimiter)}</Delimiter>" +
      "<IsTruncated>$truncated</IsTruncated>" + (if (truncated) "<NextMarker>${xml(nextMarker)}</NextMarker>" else "") +
      contents + commonPrefixes.joinToString("") { "<CommonPrefixes><Prefix>${xml(it)}</Prefix></CommonPrefixes>" } +
      "</ListBucketResult>"
    sendXml(exchange, 200, body)
  }

  private fun initiateUpload(exchange: HttpExchange, bucket: String, key: String) {
    val uploadId = token(32)
    val metadata = exchange.requestHeaders.filterKeys { it.lowercase(Locale.ROOT).startsWith(META_PREFIX) }
      .map { (name, values) -> name.lowercase(Locale.ROOT) to values.first() }.toMap()
    uploads[uploadId] = Upload(bucket, key, metadata)
    sendXml(exchange, 200, "<InitiateMultipartUploadResult><Bucket>${xml(bucket)}</Bucket><Key>${xml(key)}</Key>" +
      "<UploadId>$uploadId</UploadId></InitiateMultipartUploadResult>")
  }

  private fun findUpload(exchange: HttpExchange, query: Map<String, String>): Upload? {
    val upload = uploads[query["uploadId"]]
    if (upload == null) {
      sendError(exchange, 404, "NoSuchUpload", "The specified upload does not exist.")
    }
    return upload
  }

  private fun uploadPart(exchange: HttpExchange, query: Map<String, String>) {
    val upload = findUpload(exchange, query) ?: return
    val part = StoredObject(exchange.requestBody.readBytes(), emptyMap(), Date())
    upload.parts[query.getValue("partNumber").toInt()] = part
    exchange.responseHeaders.add("ETag", part.eTag)
    exchange.responseHeaders.add(CRC_HEADER, part.crc64)
    send(exchange, 200, ByteArray(0))
  }

  private fun completeUpload(exchange: HttpExchange, query: Map<String, String>) {
    val upload = findUpload(exchange, query) ?: return
    val requested = Regex("<PartNumber>(\\d+)</PartNumber>").findAll(String(exchange.requestBody.readBytes()))
      .map { it.groupValues[1].toInt() }.toList()
    if (requested.isEmpty() || requested.any { !upload.parts.containsKey(it) }) {
      return sendError(exchange, 400, "InvalidPart", "One or more of the specified parts could not be found.")
    }
    val bytes = requested.sorted().fold(ByteArray(0)) { joined, number -> joined + upload.parts.getValue(number).bytes }
    val stored = StoredObject(bytes, upload.metadata, Date())
    objects["${upload.bucket}/${upload.key}"] = stored
    uploads.remove(query["uploadId"])
    exchange.responseHeaders.add(CRC_HEADER, stored.crc64)
    sendXml(exchange, 200, "<CompleteMultipartUploadResult><Location>$endpoint/${upload.bucket}/${xml(upload.key)}</Location>" +
      "<Bucket>${xml(upload.bucket)}</Bucket><Key>${xml(upload.key)}</Key><ETag>${xml(stored.eTag)}</ETag>" +
      "</CompleteMultipartUploadResult>")
  }

  private fun listParts(exchange: HttpExchange, query: Map<String, String>) {
    val upload = findUpload(exchange, query) ?: return
    val parts = upload.parts.toSortedMap().entries.joinToString("") { (number, part) ->
      "<Part><PartNumber>$number</PartNumber><LastModified>${isoDate(part.lastModified)}</LastModified>" +
        "<ETag>${xml(part.eTag)}</ETag><Size>${part.bytes.size}</Size></Part>"
    }
    sendXml(exchange, 200, "<ListPartsResult><Bucket>${xml(upload.bucket)}</Bucket><Key>${xml(upload.key)}</Key>" +
      "<UploadId>${query["uploadId"]}</UploadId><PartNumberMarker>0</PartNumberMarker><MaxParts>1000</MaxParts>" +
      "<IsTruncated>false</IsTruncated>$parts</ListPartsResult>")
  }

  private fun abortUpload(exchange: HttpExchange, query: Map<String, String>) {
    findUpload(exchange, query) ?: return
    uploads.remove(query["uploadId"])
    send(exchange, 204, ByteArray(0))
  }

  private fun sendError(exchange: HttpExchange, status: Int, code: String, message: String) {
    sendXml(exchange, status, "<Error><Code>$code</Code><Message>${xml(message)}</Message>" +
      "<RequestId>${exchange.responseHeaders.getFirst("x-oss-request-id")}</RequestId><HostId>127.0.0.1</HostId></Error>")
  }

  private fun sendXml(exchange: HttpExchange, status: Int, body: String) =
    send(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n$body").toByteArray(), "application/xml")

  private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String? = null) {
    type?.let { exchange.responseHeaders.add("Content-Type", it) }
    exchange.responseHeaders.add("Date", httpDate(Date()))
    exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) exchange.responseBody.write(body)
  }

  companion object {
    private const val AUTH_PATH = "/_sts"
    private const val META_PREFIX = "x-oss-meta-"
    private const val CRC_HEADER = "x-oss-hash-crc64ecma"

    /** Starts a server on 127.0.0.1 that accepts this key pair; port 0 takes a free one. */
    @JvmStatic
    fun start(port: Int, accessKeyId: String = "LTAI" + token(12), accessKeySecret: String = token(30)): OssServer =
      OssServer(HttpServer.create(InetSocketAddress("127.0.0.1", port), 0), accessKeyId, accessKeySecret)

    @JvmStatic
    fun main(args: Array<String>) {
      val server = start(args.firstOrNull()?.toInt() ?: 9000)
      println("OSS stand-in at ${server.endpoint}, key ${server.accessKeyId} / ${server.accessKeySecret}, auth server ${server.authServerUrl}")
    }

    private fun token(length: Int) = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "").take(length)

    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }

    private fun crc64(bytes: ByteArray): String {
      val crc = CRC64()
      crc.update(bytes, 0, bytes.size)
      return java.lang.Long.toUnsignedString(crc.value)
    }

    private fun decode(text: String) = URLDecoder.decode(text.replace("+", "%2B"), "UTF-8")

    private fun parseQuery(raw: String?): Map<String, String> =
      raw.orEmpty().split("&").filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

    private fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun gmt(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }

    private fun isoDate(date: Date) = gmt("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(date)

    private fun httpDate(date: Date) = gmt("EEE, dd MMM yyyy HH:mm:ss 'GMT'").format(date)
  }
}
