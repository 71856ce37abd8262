/*
 * Stand-in for Aliyun's OSS service, which can't be had here: a small OSS server on okhttp's
 * MockWebServer (which keeps header names as written, as the SDK needs) that keeps objects in memory and answers the path-style requests (/bucket/key) of the
 * real OSS Android SDK: put, get, list, the multipart calls and presigned GETs, plus an auth-server
 * route that issues temporary credentials for federation.
 */
package standin.oss

import com.alibaba.sdk.android.oss.common.utils.CRC64
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import java.util.logging.Logger

class OssServer private constructor(
  private val server: MockWebServer,
  val accessKeyId: String,
  val accessKeySecret: String
) : Dispatcher() {
  val endpoint: String get() = "http://127.0.0.1:${server.port}"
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

  fun stop() = server.shutdown()

  override fun dispatch(request: RecordedRequest): MockResponse {
    val response = try {
      handle(request)
    } catch (error: Exception) {
      error(500, "InternalError", error.toString())
    }
    return response.setHeader("x-oss-request-id", token(24)).setHeader("Date", httpDate(Date()))
  }

  private fun handle(request: RecordedRequest): MockResponse {
    val path = request.path.substringBefore('?')
    val query = parseQuery(request.path.substringAfter('?', ""))
    if (path == AUTH_PATH) return issueCredentials()

    val keyId = if ("OSSAccessKeyId" in query) query.getValue("OSSAccessKeyId") else
      request.getHeader("Authorization")?.removePrefix("OSS ")?.substringBefore(':')
    // Only the access key ID is checked: the signature in the Authorization header or the
    // Signature query parameter is never computed from accessKeySecret, and an issued STS key
    // needs no security token, whereas OSS rejects a request whose signature or token does not
    // match.
    if (keyId == null || keyId != accessKeyId && keyId !in issuedKeys) {
      return error(403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.")
    }
    val expires = query["Expires"]?.toLongOrNull()
    if (expires != null && expires * 1000 < System.currentTimeMillis()) {
      return error(403, "AccessDenied", "Request has expired.")
    }

    val segments = path.removePrefix("/").split("/", limit = 2)
    // Any bucket name is accepted without being created first, unlike OSS, which answers
    // NoSuchBucket for a bucket that does not exist.
    val bucket = decode(segments[0])
    val key = decode(segments.getOrElse(1) { "" })
    val method = request.method
    return when {
      key.isEmpty() && method == "GET" -> listObjects(bucket, query)
      method == "POST" && "uploads" in query -> initiateUpload(request, bucket, key)
      method == "PUT" && "uploadId" in query -> uploadPart(request, query)
      method == "POST" && "uploadId" in query -> completeUpload(request, query)
      method == "GET" && "uploadId" in query -> listParts(query)
      method == "DELETE" && "uploadId" in query -> abortUpload(query)
      // Object calls not matched above, such as DELETE or HEAD on an object, end in 405 here,
      // though OSS serves both.
      method == "PUT" -> putObject(request, bucket, key)
      method == "GET" -> getObject(bucket, key)
      else -> error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.")
    }
  }

  private fun issueCredentials(): MockResponse {
    val keyId = "STS." + token(16)
    // An issued key stays valid for the life of the server; the Expiration sent back is never
    // enforced.
    issuedKeys.add(keyId)
    val expiration = gmt("yyyy-MM-dd'T'HH:mm:ss'Z'").format(Date(System.currentTimeMillis() + 3_600_000L))
    return MockResponse().setHeader("Content-Type", "application/json").setBody(
      """{"StatusCode":200,"Credentials":{"AccessKeyId":"$keyId","AccessKeySecret":"${token(30)}",""" +
        """"SecurityToken":"${token(40)}","Expiration":"$expiration"}}"""
    )
  }

  private fun userMetadata(request: RecordedRequest): Map<String, String> =
    request.headers.names().filter { it.lowercase(Locale.ROOT).startsWith(META_PREFIX) }
      .associate { it.lowercase(Locale.ROOT) to request.getHeader(it)!! }

  private fun stored(response: MockResponse, stored: StoredObject) =
    response.setHeader("ETag", stored.eTag).setHeader(CRC_HEADER, stored.crc64)

  private fun putObject(request: RecordedRequest, bucket: String, key: String): MockResponse {
    val stored = StoredObject(request.body.readByteArray(), userMetadata(request), Date())
    objects["$bucket/$key"] = stored
    return stored(MockResponse(), stored)
  }

  private fun getObject(bucket: String, key: String): MockResponse {
    val stored = objects["$bucket/$key"]
      ?: return error(404, "NoSuchKey", "The specified key does not exist.")
    // The Range header is ignored, so the whole object always comes back with 200, and
    // Content-Type is always octet-stream rather than the type given on upload, unlike OSS.
    val response = stored(MockResponse(), stored).setHeader("Last-Modified", httpDate(stored.lastModified))
      .setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(stored.bytes))
    stored.metadata.forEach { (name, value) -> response.setHeader(name, value) }
    return response
  }

  private fun listObjects(bucket: String, query: Map<String, String>): MockResponse {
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
    return xmlResponse(200, "<ListBucketResult><Name>${xml(bucket)}</Name><Prefix>${xml(prefix)}</Prefix>" +
      "<Marker>${xml(marker)}</Marker><MaxKeys>$maxKeys</MaxKeys><Delimiter>${xml(delimiter)}</Delimiter>" +
      "<IsTruncated>$truncated</IsTruncated>" + (if (truncated) "<NextMarker>${xml(nextMarker)}</NextMarker>" else "") +
      contents + commonPrefixes.joinToString("") { "<CommonPrefixes><Prefix>${xml(it)}</Prefix></CommonPrefixes>" } +
      "</ListBucketResult>")
  }

  private fun initiateUpload(request: RecordedRequest, bucket: String, key: String): MockResponse {
    val uploadId = token(32)
    uploads[uploadId] = Upload(bucket, key, userMetadata(request))
    return xmlResponse(200, "<InitiateMultipartUploadResult><Bucket>${xml(bucket)}</Bucket><Key>${xml(key)}</Key>" +
      "<UploadId>$uploadId</UploadId></InitiateMultipartUploadResult>")
  }

  private fun noSuchUpload() = error(404, "NoSuchUpload", "The specified upload does not exist.")

  private fun uploadPart(request: RecordedRequest, query: Map<String, String>): MockResponse {
    val upload = uploads[query["uploadId"]] ?: return noSuchUpload()
    val part = StoredObject(request.body.readByteArray(), emptyMap(), Date())
    upload.parts[query.getValue("partNumber").toInt()] = part
    return stored(MockResponse(), part)
  }

  private fun completeUpload(request: RecordedRequest, query: Map<String, String>): MockResponse {
    val upload = uploads[query["uploadId"]] ?: return noSuchUpload()
    val requested = Regex("<PartNumber>(\\d+)</PartNumber>").findAll(request.body.readUtf8())
      .map { it.groupValues[1].toInt() }.toList()
    if (requested.isEmpty() || requested.any { !upload.parts.containsKey(it) }) {
      return error(400, "InvalidPart", "One or more of the specified parts could not be found.")
    }
    val bytes = requested.sorted().fold(ByteArray(0)) { joined, number -> joined + upload.parts.getValue(number).bytes }
    // The ETag here is the MD5 of the joined bytes, whereas OSS gives a multipart object an ETag
    // that is not the MD5 of its content.
    val stored = StoredObject(bytes, upload.metadata, Date())
    objects["${upload.bucket}/${upload.key}"] = stored
    uploads.remove(query["uploadId"])
    return xmlResponse(200, "<CompleteMultipartUploadResult><Location>$endpoint/${upload.bucket}/${xml(upload.key)}</Location>" +
      "<Bucket>${xml(upload.bucket)}</Bucket><Key>${xml(upload.key)}</Key><ETag>${xml(stored.eTag)}</ETag>" +
      "</CompleteMultipartUploadResult>").setHeader(CRC_HEADER, stored.crc64)
  }

  private fun listParts(query: Map<String, String>): MockResponse {
    val upload = uploads[query["uploadId"]] ?: return noSuchUpload()
    // Every part comes back in one page, and the max-parts and part-number-marker parameters are
    // ignored, unlike OSS, which pages the list.
    val parts = upload.parts.toSortedMap().entries.joinToString("") { (number, part) ->
      "<Part><PartNumber>$number</PartNumber><LastModified>${isoDate(part.lastModified)}</LastModified>" +
        "<ETag>${xml(part.eTag)}</ETag><Size>${part.bytes.size}</Size></Part>"
    }
    return xmlResponse(200, "<ListPartsResult><Bucket>${xml(upload.bucket)}</Bucket><Key>${xml(upload.key)}</Key>" +
      "<UploadId>${query["uploadId"]}</UploadId><PartNumberMarker>0</PartNumberMarker><MaxParts>1000</MaxParts>" +
      "<IsTruncated>false</IsTruncated>$parts</ListPartsResult>")
  }

  private fun abortUpload(query: Map<String, String>): MockResponse {
    uploads.remove(query["uploadId"]) ?: return noSuchUpload()
    return MockResponse().setResponseCode(204)
  }

  private fun error(status: Int, code: String, message: String) =
    xmlResponse(status, "<Error><Code>$code</Code><Message>${xml(message)}</Message><HostId>127.0.0.1</HostId></Error>")

  private fun xmlResponse(status: Int, body: String) = MockResponse().setResponseCode(status)
    .setHeader("Content-Type", "application/xml").setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n$body")

  companion object {
    private const val AUTH_PATH = "/_sts"
    private const val META_PREFIX = "x-oss-meta-"
    private const val CRC_HEADER = "x-oss-hash-crc64ecma"

    /** Starts a server on 127.0.0.1 that accepts this key pair; port 0 takes a free one. */
    @JvmStatic
    fun start(port: Int, accessKeyId: String = "LTAI" + token(12), accessKeySecret: String = token(30)): OssServer {
      val server = MockWebServer()
      Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
      val oss = OssServer(server, accessKeyId, accessKeySecret)
      server.setDispatcher(oss)
      server.start(InetAddress.getByName("127.0.0.1"), port)
      return oss
    }

    @JvmStatic
    fun main(args: Array<String>) {
      val server = start(args.firstOrNull()?.toInt() ?: 9010)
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
