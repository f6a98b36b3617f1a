/*
 * Exercises the plugin's ensureModel call against two sources: an asset packed into the app, and a
 * model listed in a JSON manifest that a local HTTP server serves for each test. Each test posts
 * calls through BridgeTest and reads the replies and modelDownloadProgress events by callback id.
 * The server thread and the helpers share the served map, so a manifest or file must be put in it
 * before the call that fetches its URL. Results are checked in the replies and in the files left
 * under the app's whisper/models folder.
 */
package com.example.dictation

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelTest : BridgeTest() {
  /**
   * 100,000 bytes in a repeating pattern, which the server sends as 13 chunks of at most 8192
   * bytes.
   */
  private val model = ByteArray(100_000) { (it % 251).toByte() }
  private val served = HashMap<String, ByteArray>()
  /**
   * With 200 ms after each of the model's 13 chunks, a download runs for about 2.6 s, so a cancel
   * can land in the middle.
   */
  private var chunkDelayMs = 0L
  /**
   * Port 0 lets the system pick a free port, which url reads back from server.address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/") { exchange ->
      val body = served.getValue(exchange.requestURI.path)
      // The length is sent before any body bytes, and the first progress event's totalBytes is
      // checked against it.
      exchange.sendResponseHeaders(200, body.size.toLong())
      // Write failures, such as a cancelled download closing its connection, are swallowed so that
      // the exchange is still closed.
      runCatching {
        for (chunk in body.asList().chunked(8192)) {
          exchange.responseBody.write(chunk.toByteArray())
          exchange.responseBody.flush()
          Thread.sleep(chunkDelayMs)
        }
      }
      exchange.close()
    }
    start()
  }
  private val models get() = File(activity.filesDir, "whisper/models")

  @After
  fun stopServer() = server.stop(0)

  private fun manifest(vararg entries: JSONObject): String {
    // Naming by served.size gives each manifest a new path: the first call gives /manifest0.json,
    // and the next gives /manifest2.json because tiny.bin was added as well.
    val path = "/manifest${served.size}.json"
    served[path] = JSONObject().put("models", JSONArray(entries)).toString().toByteArray()
    served["/tiny.bin"] = model
    return url(path)
  }

  private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  /**
   * org.json drops a key that is put with null, so an entry without sha256 has no checksum field
   * at all.
   */
  private fun entry(id: String = "tiny", sha256: String? = null) =
    JSONObject().put("id", id).put("file", "tiny.bin").put("url", url("/tiny.bin")).put("sha256", sha256)

  /**
   * With no manifestUrl the key is left out, and only the bundled asset can supply the model.
   */
  private fun ensure(modelId: String?, manifestUrl: String? = null) = JSONObject()
    .put("modelId", modelId).put("assetFileName", "tiny.bin").put("manifestUrl", manifestUrl)

  /**
   * The returned callback id collects every progress event from then on.
   */
  private fun progressEvents() = send("addListener", JSONObject().put("eventName", "modelDownloadProgress"))

  @Test
  fun bundledAssetIsCopiedIntoTheModelsFolder() {
    installAsset("whisper/tiny.bin", model)
    // The second pass finds the copy already in place and must answer exactly as the first did.
    repeat(2) {
      val data = call("ensureModel", ensure("bundled")).getJSONObject("data")
      assertEquals("bundled", data.getString("source"))
      assertEquals("bundled", data.getString("modelId"))
      assertEquals(model.size.toLong(), data.getLong("bytes"))
      assertArrayEquals(model, File(data.getString("path")).readBytes())
      // The copy is named after the model id, not after the asset's file name.
      assertEquals(File(models, "bundled").absolutePath, data.getString("path"))
    }
  }

  @Test
  fun manifestModelIsDownloadedWithProgressAndChecked() {
    val sha = MessageDigest.getInstance("SHA-256").digest(model).joinToString("") { "%02x".format(it) }
    val listener = progressEvents()
    // The first entry has another id, so the model must be matched by id, and the uppercase hex
    // checks that the checksum comparison ignores case.
    val reply = call("ensureModel", ensure("tiny", manifest(entry("other"), entry(sha256 = sha.uppercase()))))
    assertEquals("remote", reply.getJSONObject("data").getString("source"))
    assertArrayEquals(model, File(models, "tiny").readBytes())

    await(listener) { !it.getJSONObject("data").getBoolean("inProgress") }
    val events = replies(listener).map { it.getJSONObject("data") }
    assertEquals(model.size.toLong(), events.first().getLong("totalBytes"))
    // The last event only marks the end, so the event before it must carry the full byte count.
    assertEquals(model.size.toLong(), events[events.size - 2].getLong("downloadedBytes"))
    assertEquals("tiny", events.last().getString("modelId"))
    assertFalse(events.last().getBoolean("cancelled"))
  }

  @Test
  fun badRequestsAndManifestsAreRejected() {
    assertEquals("modelId is required", error(call("ensureModel", JSONObject())))
    assertEquals("assetFileName is required", error(call("ensureModel", JSONObject().put("modelId", "x"))))
    // The cases are a path-like id, a missing asset, an empty model list, an entry without file
    // and url, and a wrong checksum.
    val failures = mapOf(
      ensure("../escape") to "Invalid model id: ../escape",
      JSONObject().put("modelId", "missing").put("assetFileName", "absent.bin") to "whisper/absent.bin",
      ensure("tiny", manifest()) to "Model id not found",
      ensure("tiny", manifest(JSONObject().put("id", "tiny"))) to "Manifest model entry must include id, file, and url",
      ensure("tiny", manifest(entry(sha256 = "00"))) to "SHA256 mismatch",
    )
    for ((options, message) in failures) {
      assertEquals("Failed to ensure model: $message", error(call("ensureModel", options)))
    }
    // This empty object is served by hand because manifest() always writes a models array.
    served["/empty.json"] = "{}".toByteArray()
    assertEquals("Failed to ensure model: Manifest is missing required field: models",
      error(call("ensureModel", ensure("tiny", url("/empty.json")))))
    // Failed attempts must leave neither a partial .part file nor a finished file behind.
    assertFalse(File(models, "tiny.part").exists())
    assertFalse(File(models, "tiny").exists())
    assertFalse(File(models, "missing").exists())
  }

  @Test
  fun cancelStopsARunningDownload() {
    chunkDelayMs = 200
    val listener = progressEvents()
    val download = send("ensureModel", ensure("tiny", manifest(entry())))
    // Waiting for the first progress event ensures the download is running before the second
    // request and the cancel are sent.
    await(listener)
    assertEquals("Model download already in progress", error(call("ensureModel", ensure("other"))))
    assertTrue(call("cancel").getJSONObject("data").getBoolean("ok"))

    assertEquals("Model download cancelled", error(await(download)))
    assertTrue(await(listener) { !it.getJSONObject("data").getBoolean("inProgress") }.getJSONObject("data").getBoolean("cancelled"))
    assertFalse(File(models, "tiny.part").exists())
    assertFalse(File(models, "tiny").exists())
  }
}
