/*
 * Places Whisper model files in the app's whisper/models folder, either by copying a bundled asset
 * or by downloading an entry listed in a remote JSON manifest. Both routes pass the model id
 * through modelFile, which keeps names inside that folder, and return the file along with its
 * source. Downloads stream into an id.part file, report progress and stop on cancellation. An
 * optional SHA-256 is checked before the finished file replaces the final one.
 */
package com.example.dictation.plugins

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

class WhisperModelManager(
  private val filesDir: File,
  private val assetReader: (String) -> ByteArray
) {
  enum class ModelSource { BUNDLED, REMOTE }

  data class EnsureModelResult(
    val file: File,
    val modelId: String,
    val source: ModelSource
  )

  private val modelDir: File = File(filesDir, "whisper/models").apply { mkdirs() }

  private fun modelFile(name: String): File {
    val file = File(modelDir, name)
    val base = modelDir.canonicalFile
    val resolved = file.canonicalFile
    // Canonical paths resolve ".." and links: "../x" ends up in whisper/x and "." is the folder
    // itself, so both are rejected.
    if (resolved == base || !resolved.toPath().startsWith(base.toPath())) {
      throw IllegalArgumentException("Invalid model id: $name")
    }
    return file
  }

  fun ensureBundled(assetFileName: String, modelId: String): EnsureModelResult {
    val out = modelFile(modelId)
    // An existing file is returned unchanged, without being compared to the asset.
    if (out.exists()) return EnsureModelResult(out, modelId, ModelSource.BUNDLED)
    val bytes = assetReader("whisper/$assetFileName")
    FileOutputStream(out).use { stream ->
      stream.write(bytes)
    }
    return EnsureModelResult(out, modelId, ModelSource.BUNDLED)
  }

  fun downloadFromManifest(
    manifestUrl: String,
    modelId: String,
    onProgress: (Long, Long?) -> Unit,
    shouldCancel: () -> Boolean
  ): EnsureModelResult {
    val manifest = JSONObject(URL(manifestUrl).readBytes().toString(Charsets.UTF_8))
    if (!manifest.has("models")) {
      throw IllegalArgumentException("Manifest is missing required field: models")
    }
    val models = manifest.getJSONArray("models")
    for (i in 0 until models.length()) {
      val m = models.getJSONObject(i)
      // Every entry up to the matching one must carry id, file and url, or the call throws.
      if (!m.has("id") || !m.has("file") || !m.has("url")) {
        throw IllegalArgumentException("Manifest model entry must include id, file, and url")
      }
      if (m.getString("id") != modelId) continue

      val out = modelFile(modelId)
      // Download into a temporary file and move it into place once complete
      val part = modelFile("$modelId.part")

      val connection = URL(m.getString("url")).openConnection() as HttpURLConnection
      connection.connect()

      // A missing or zero length becomes null, so onProgress then gets a null total.
      val expectedBytes = connection.contentLengthLong.takeIf { it > 0 }
      connection.inputStream.use { input ->
        FileOutputStream(part).use { output ->
          val buffer = ByteArray(8 * 1024)
          var downloaded = 0L
          while (true) {
            // Checked before each read of up to 8 KiB, so a cancel takes effect within one buffer.
            if (shouldCancel()) {
              part.delete()
              throw InterruptedException("Download cancelled")
            }
            val read = input.read(buffer)
            if (read == -1) break
            output.write(buffer, 0, read)
            downloaded += read
            onProgress(downloaded, expectedBytes)
          }
        }
      }

      if (m.has("sha256")) {
        val shaExpected = m.getString("sha256")
        // A missing or blank sha256 skips the hash check.
        if (shaExpected.isNotBlank()) {
          val digest = MessageDigest.getInstance("SHA-256").digest(part.readBytes()).joinToString("") { "%02x".format(it) }
          if (!digest.equals(shaExpected, ignoreCase = true)) {
            part.delete()
            throw IllegalStateException("SHA256 mismatch")
          }
        }
      }

      if (out.exists()) out.delete()
      // The earlier copy is replaced only after a complete download and hash check.
      part.renameTo(out)
      return EnsureModelResult(out, modelId, ModelSource.REMOTE)
    }
    // Reached when no entry matches, including when the models array is empty.
    throw IllegalStateException("Model id not found")
  }
}
