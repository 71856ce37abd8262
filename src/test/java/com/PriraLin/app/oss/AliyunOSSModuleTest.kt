package com.PriraLin.app.oss

import com.PriraLin.app.TestHost
import com.PriraLin.app.js
import com.PriraLin.app.map
import example.HostPromise
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.oss.OssServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class AliyunOSSModuleTest {
  @get:Rule val folder = TemporaryFolder()
  private lateinit var server: OssServer
  private lateinit var host: TestHost
  private lateinit var oss: AliyunOSSModule

  @Before
  fun setUp() {
    server = OssServer.start(0)
    host = TestHost()
    oss = host.module()
  }

  @After
  fun tearDown() = server.stop()

  /**
   * The key id defaults to the one the server knows; passing another gives credentials the server
   * refuses, as the unknown-key case relies on.
   */
  private fun ak(keyId: String = server.accessKeyId) =
    mapOf("type" to "ak", "accessKeyId" to keyId, "accessKeySecret" to server.accessKeySecret)

  private fun initialize(credentials: Map<String, Any?> = ak(), vararg more: Pair<String, Any?>) =
    host.call { oss.initialize(js("endpoint" to server.endpoint, "credentialProvider" to credentials, *more), it) }

  private fun file(name: String, bytes: ByteArray) = File(folder.root, name).apply { writeBytes(bytes) }

  private fun upload(key: String, file: File, vararg more: Pair<String, Any?>) = upload(key, file.path, *more)

  private fun upload(key: String, path: String, vararg more: Pair<String, Any?>) =
    host.call { oss.uploadObject(js("bucket" to BUCKET, "objectKey" to key, "filePath" to path, *more), it) }

  private fun download(key: String, destination: File) =
    host.call { oss.downloadObject(js("bucket" to BUCKET, "objectKey" to key, "destinationPath" to destination.path), it) }

  /**
   * The rejection message is the assertion text, so a wrong code shows why the call failed.
   */
  private fun assertRejected(code: String, promise: HostPromise) = assertEquals(promise.message, code, promise.code)

  @Test
  fun initializeMakesTheClientAndHostDestroyDropsIt() {
    assertEquals(false, host.call { oss.isInitialized(it) }.value)
    // Before any initialize, the flag is false and a transfer is expected to reject for lack of a
    // client.
    assertRejected("NOT_INITIALIZED", upload("a.txt", file("a.txt", "a".toByteArray())))

    // The configuration numbers are Doubles because JS numbers arrive that way.
    initialize(ak(), "configuration" to mapOf("connectionTimeout" to 5000.0, "maxErrorRetry" to 0.0, "checkCRC64" to true))
    assertEquals(true, host.call { oss.isInitialized(it) }.value)
    assertEquals(null, upload("a.txt", file("a.txt", "a".toByteArray())).code)

    // Destroying the host is expected to drop the client, so later calls reject as if initialize
    // had never run.
    host.context.onHostDestroy()
    assertEquals(false, host.call { oss.isInitialized(it) }.value)
    assertRejected("NOT_INITIALIZED", host.call { oss.listObjects(js("bucket" to BUCKET), it) })
  }

  @Test
  fun initializeRejectsIncompleteOptions() {
    // Each set lacks one required piece: no endpoint, an empty endpoint, no credentials, an AK
    // pair without a secret, STS without a token, federation without an auth URL, and a type that
    // is not handled at all.
    val rejected = listOf(
      js("credentialProvider" to ak()),
      js("endpoint" to "", "credentialProvider" to ak()),
      js("endpoint" to server.endpoint),
      js("endpoint" to server.endpoint, "credentialProvider" to mapOf("type" to "ak", "accessKeyId" to "id")),
      js("endpoint" to server.endpoint, "credentialProvider" to mapOf("type" to "sts", "accessKeyId" to "id", "accessKeySecret" to "s")),
      js("endpoint" to server.endpoint, "credentialProvider" to mapOf("type" to "federation")),
      js("endpoint" to server.endpoint, "credentialProvider" to mapOf("type" to "oauth"))
    )
    for (options in rejected) {
      assertRejected("INIT_ERROR", host.call { oss.initialize(options, it) })
    }
    // None of the failed initializes may leave a client behind.
    assertEquals(false, host.call { oss.isInitialized(it) }.value)
  }

  @Test
  fun stsAndFederationCredentialsAreSigned() {
    // The type is upper case here, while the rejected set uses lower case, so the test expects the
    // type to match regardless of case.
    initialize(mapOf("type" to "STS", "accessKeyId" to server.accessKeyId, "accessKeySecret" to server.accessKeySecret, "securityToken" to "token"))
    assertEquals(null, upload("sts.txt", file("sts.txt", "s".toByteArray())).code)

    initialize(mapOf("type" to "federation", "authServerUrl" to server.authServerUrl, "headers" to mapOf("X-App" to "test")))
    assertEquals(null, upload("federation.txt", file("federation.txt", "f".toByteArray())).code)

    // This initialize's outcome is not checked; the unreachable route is expected to fail only
    // once a request needs credentials, so it is the upload that rejects.
    initialize(mapOf("type" to "federation", "authServerUrl" to server.endpoint + "/no-such-route"))
    assertRejected("UPLOAD_ERROR", upload("refused.txt", file("refused.txt", "r".toByteArray())))
  }

  @Test
  fun uploadThenDownloadKeepsTheBytes() {
    initialize()
    val bytes = Random.nextBytes(4096)
    val source = file("photo.jpg", bytes)
    val uploaded = upload("photos/photo.jpg", source, "taskId" to "up-1", "metadata" to mapOf("x-oss-meta-owner" to "me"))
    // The expected eTag is the upper-case hex MD5 of the bytes; for example, a byte 0x0a becomes
    // "0A".
    val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }
    // The request id differs on each call, so it is left out of the comparison and only checked to
    // be present.
    assertEquals(mapOf("taskId" to "up-1", "eTag" to md5), uploaded.map.filterKeys { it != "requestId" })
    assertNotNull(uploaded.map["requestId"])
    // Earlier progress events may carry partial counts; waiting for current 4096.0 picks the final
    // one.
    val progress = host.event("AliyunOSSProgress") { it["current"] == 4096.0 }
    assertEquals(listOf("up-1", "upload", 4096.0, 4096.0), listOf(progress["taskId"], progress["direction"], progress["current"], progress["total"]))
    assertEquals("success", host.event("AliyunOSSState") { it["taskId"] == "up-1" }["state"])

    val fromUri = upload("photos/again.jpg", "file://" + source.path).map["eTag"]
    assertEquals(md5, fromUri)

    // The nested directories do not exist yet, so the download is expected to create them.
    val target = File(folder.root, "out/nested/photo.jpg")
    val downloaded = download("photos/photo.jpg", target).map
    assertEquals(4096.0, downloaded["contentLength"])
    assertEquals(target.absolutePath, downloaded["filePath"])
    assertArrayEquals(bytes, target.readBytes())
  }

  @Test
  fun uploadAndDownloadRejections() {
    initialize()
    // Without a file path or a destination path, the calls are expected to reject.
    assertRejected("UPLOAD_ERROR", host.call { oss.uploadObject(js("bucket" to BUCKET, "objectKey" to "k"), it) })
    assertRejected("DOWNLOAD_ERROR", host.call { oss.downloadObject(js("bucket" to BUCKET, "objectKey" to "k"), it) })

    val missing = download("missing.txt", File(folder.root, "missing.txt"))
    assertRejected("DOWNLOAD_ERROR", missing)
    assertTrue(missing.message!!.contains("does not exist"))

    // Initializing again replaces the client. With a key id the server does not know, the upload
    // is refused with a message naming the key, and its state event is found by object key because
    // no task id was given.
    initialize(ak("unknown-key"))
    val refused = upload("a.txt", file("a.txt", "a".toByteArray()))
    assertRejected("UPLOAD_ERROR", refused)
    assertTrue(refused.message!!.contains("Access Key Id"))
    assertEquals("error", host.event("AliyunOSSState") { it["objectKey"] == "a.txt" }["state"])
  }

  @Test
  fun multipartUploadSendsPartsAndKeepsRecordsInTheCache() {
    initialize()
    // 600 * 1024 = 614,400 bytes, enough for more than one multipart progress event; afterwards
    // the record directory is expected in the cache.
    val bytes = Random.nextBytes(600 * 1024)
    val result = host.call {
      oss.multipartUpload(js("bucket" to BUCKET, "objectKey" to "big.bin", "filePath" to file("big.bin", bytes).path), it)
    }
    assertEquals("big.bin", result.map["objectKey"])
    assertTrue(File(host.context.cacheDir, "aliyun_oss_record").isDirectory)
    assertTrue(host.events("AliyunOSSProgress").count { it["direction"] == "multipart" } > 1)
    val target = File(folder.root, "big.copy")
    download("big.bin", target)
    assertArrayEquals(bytes, target.readBytes())

    assertRejected("MULTIPART_ERROR", host.call { oss.multipartUpload(js("bucket" to BUCKET, "objectKey" to "x"), it) })
  }

  @Test
  fun listObjectsPagesAndGroups() {
    initialize()
    // The same local file is rewritten for each key, which works because each upload is awaited
    // before the next write.
    for (key in listOf("a/1.txt", "a/2.txt", "b.txt", "c.txt")) upload(key, file("f", key.toByteArray()))

    // With delimiter "/", both a/ keys fold into the common prefix "a/", and only the top-level
    // keys are listed as objects.
    val grouped = host.call { oss.listObjects(js("bucket" to BUCKET, "delimiter" to "/"), it) }.map
    assertEquals(listOf("a/"), grouped["commonPrefixes"])
    assertEquals(listOf("b.txt", "c.txt"), (grouped["objects"] as List<*>).map { (it as Map<*, *>)["key"] })

    // maxKeys 1 returns only a/1.txt, marks the list truncated and names that key as the next
    // marker; passing the marker back returns the rest.
    val page = host.call { oss.listObjects(js("bucket" to BUCKET, "prefix" to "a/", "maxKeys" to 1.0), it) }.map
    assertEquals(true, page["isTruncated"])
    assertEquals("a/1.txt", page["nextMarker"])
    val rest = host.call { oss.listObjects(js("bucket" to BUCKET, "prefix" to "a/", "marker" to "a/1.txt"), it) }.map
    assertEquals(listOf("a/2.txt"), (rest["objects"] as List<*>).map { (it as Map<*, *>)["key"] })

    assertRejected("LIST_ERROR", host.call { oss.listObjects(js("prefix" to "a/"), it) })
  }

  @Test
  fun signedUrlFetchesTheObject() {
    initialize()
    upload("doc.txt", file("doc.txt", "signed".toByteArray()), "metadata" to mapOf("x-oss-meta-owner" to "me"))
    // Expires is in epoch seconds; with a 120 s expiration, the window 115..121 allows for time
    // spent and rounding between signing and this check.
    val url = host.call { oss.signUrl(js("bucket" to BUCKET, "objectKey" to "doc.txt", "expiration" to 120.0), it) }.value as String
    val expires = Regex("Expires=(\\d+)").find(url)!!.groupValues[1].toLong()
    assertTrue(expires - System.currentTimeMillis() / 1000 in 115..121)
    // A plain connection with no credentials fetches the object, so the query signature alone must
    // authorize it; the stored metadata comes back as a header.
    val connection = URL(url).openConnection() as HttpURLConnection
    assertEquals("signed", connection.inputStream.reader().readText())
    assertEquals("me", connection.getHeaderField("x-oss-meta-owner"))

    assertRejected("SIGN_ERROR", host.call { oss.signUrl(js("bucket" to BUCKET), it) })
  }

  @Test
  fun cancelTaskStopsARunningUpload() {
    initialize()
    val upload = HostPromise()
    // 64 shl 20 = 67,108,864 bytes keeps the upload running long enough for the cancel to find it;
    // this promise is not awaited yet.
    oss.uploadObject(js("bucket" to BUCKET, "objectKey" to "large", "filePath" to file("large", ByteArray(64 shl 20)).path, "taskId" to "t1"), upload)
    // The cancel resolves at once, then the upload is expected to reject and its state event to
    // read error.
    assertEquals(null, host.call { oss.cancelTask("t1", it) }.code)
    assertTrue(upload.await())
    assertRejected("UPLOAD_ERROR", upload)
    assertEquals("error", host.event("AliyunOSSState") { it["taskId"] == "t1" }["state"])

    // Once the task has settled its id is no longer known, so cancelling it again rejects.
    assertRejected("CANCEL_ERROR", host.call { oss.cancelTask("t1", it) })
  }

  @Test
  fun hostDestroyCancelsRunningTasks() {
    initialize()
    val upload = HostPromise()
    oss.uploadObject(js("bucket" to BUCKET, "objectKey" to "large", "filePath" to file("large", ByteArray(64 shl 20)).path, "taskId" to "t2"), upload)
    // Destroy is expected to cancel the running upload by itself, with no cancelTask call, and to
    // leave the module uninitialized.
    host.context.onHostDestroy()
    assertTrue(upload.await())
    assertRejected("UPLOAD_ERROR", upload)
    assertRejected("CANCEL_ERROR", host.call { oss.cancelTask("t2", it) })
    assertFalse(host.call { oss.isInitialized(it) }.value as Boolean)
  }

  private companion object {
    const val BUCKET = "test-bucket"
  }
}
