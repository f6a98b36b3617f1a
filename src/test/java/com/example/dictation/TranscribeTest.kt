/*
 * Builds a tiny whisper.cpp model in memory and runs the plugin's transcribe call on it against
 * 16,000 zero bytes of audio. TinyWhisperModel.bytes writes a header, a block of zero floats, a
 * six-token vocabulary and then every tensor, each stored as dimensions, name and values. The
 * decoder's embeddings force a fixed token sequence, so the expected text and segment times are
 * known in advance. The tests cover a bundled model found by id, bad arguments and files, and when
 * a loaded engine is kept or freed between calls.
 */
package com.example.dictation

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/**
 * A whisper.cpp model small enough to make here. Its weights are zero but for the decoder's
 * positional and token embeddings, so that position n always writes token OUTPUT[n].
 */
object TinyWhisperModel {
  /**
   * Width of every embedding and layer; it must be at least OUTPUT's 8 entries, because each
   * position uses its own slot in a row of STATE values.
   */
  private const val STATE = 16
  private const val VOCAB = 51864 // English only: end of text 50256, first timestamp 50363
  /**
   * The vocabulary has six tokens, 0 to 5, and tokens 1 to 5 joined give the expected " Hi\"\\é".
   */
  private val words = listOf(" ", " Hi", "\"", "\\").map { it.toByteArray() } +
    listOf(byteArrayOf(0xC3.toByte()), byteArrayOf(0xA9.toByte())) // "é" split over two tokens
  private val OUTPUT = listOf(50363, 1, 2, 3, 4, 5, 50388, 50256) // <0.00> words <0.50> end

  /**
   * For each attention name, lists its layer norm, its query, value and out biases (there is no
   * key bias) and four STATE by STATE projections, then the block's MLP with hidden width 4 *
   * STATE = 64, all prefixed with the block name.
   */
  private fun block(prefix: String, vararg attentions: String) = attentions.flatMap {
    listOf("${it}_ln.weight", "${it}_ln.bias", "$it.query.bias", "$it.value.bias", "$it.out.bias").map { n -> n to intArrayOf(STATE) } +
      listOf("$it.query.weight", "$it.key.weight", "$it.value.weight", "$it.out.weight").map { n -> n to intArrayOf(STATE, STATE) }
  }.plus(listOf("mlp_ln.weight" to intArrayOf(STATE), "mlp_ln.bias" to intArrayOf(STATE), "mlp.0.weight" to intArrayOf(STATE, 4 * STATE),
    "mlp.0.bias" to intArrayOf(4 * STATE), "mlp.2.weight" to intArrayOf(4 * STATE, STATE), "mlp.2.bias" to intArrayOf(STATE)))
    .map { (name, shape) -> "$prefix.$name" to shape }

  /** Half precision of 0 and of normal numbers, all that this model holds. */
  private fun toHalf(value: Float): Short {
    // Keeps the sign, rebiases the exponent from 127 to 15 by subtracting 112 and truncates the
    // mantissa to 10 bits: 10f has exponent 130 and mantissa 0x200000, which gives (18 shl 10) or
    // 0x100 = 0x4900.
    val bits = value.toRawBits()
    // Zero is handled apart because its exponent field of 0 would go negative after subtracting
    // 112.
    return if (value == 0f) 0 else ((bits ushr 16 and 0x8000) or ((bits ushr 23 and 0xff) - 112 shl 10) or (bits ushr 13 and 0x3ff)).toShort()
  }

  fun bytes(): ByteArray {
    // The buffer holds the whole model; the token table alone is 16 × 51864 halves, or 1,659,648
    // bytes.
    val buffer = ByteBuffer.allocate(4 shl 20).order(ByteOrder.LITTLE_ENDIAN).putInt(0x67676d6c)
    intArrayOf(VOCAB, 1500, STATE, 1, 1, 64, STATE, 1, 1, 80, 1, 80, 201).forEach { buffer.putInt(it) }
    repeat(80 * 201) { buffer.putFloat(0f) }
    buffer.putInt(words.size)
    // Each vocabulary entry is its byte length followed by its bytes, so the split é goes in as
    // two one-byte tokens.
    words.forEach { buffer.putInt(it.size).put(it) }
    val tensors = listOf(
      "encoder.positional_embedding" to intArrayOf(STATE, 1500), "encoder.conv1.weight" to intArrayOf(3, 80, STATE),
      "encoder.conv1.bias" to intArrayOf(1, STATE), "encoder.conv2.weight" to intArrayOf(3, STATE, STATE),
      "encoder.conv2.bias" to intArrayOf(1, STATE), "encoder.ln_post.weight" to intArrayOf(STATE), "encoder.ln_post.bias" to intArrayOf(STATE),
      "decoder.positional_embedding" to intArrayOf(STATE, 64), "decoder.token_embedding.weight" to intArrayOf(STATE, VOCAB),
      "decoder.ln.weight" to intArrayOf(STATE), "decoder.ln.bias" to intArrayOf(STATE),
    ) + block("encoder.blocks.0", "attn") + block("decoder.blocks.0", "attn", "cross_attn")
    for ((name, shape) in tensors) {
      // Conv weights and the token table become f16, while positional embeddings and the 1 × STATE
      // conv biases stay f32 because their names lack the suffix.
      val half = shape.size > 1 && name.endsWith(".weight") // matrices are f16, the rest f32
      // Each tensor record is its dimension count, name length and type flag, then its dimensions,
      // name and values.
      buffer.putInt(shape.size).putInt(name.length).putInt(if (half) 1 else 0)
      shape.forEach { buffer.putInt(it) }
      buffer.put(name.toByteArray())
      // Element count is the product of the shape: the token table has 16 × 51864 = 829,824.
      val values = FloatArray(shape.reduce(Int::times))
      when (name) {
        "decoder.ln.weight" -> values.fill(1f)
        "decoder.positional_embedding" -> OUTPUT.indices.forEach { values[it * STATE + it] = 100f }
        "decoder.token_embedding.weight" -> OUTPUT.forEachIndexed { slot, token -> values[token * STATE + slot] = 10f }
      }
      values.forEach { if (half) buffer.putShort(toHalf(it)) else buffer.putFloat(it) }
    }
    // Trims the unused rest of the 4 MiB buffer.
    return buffer.array().copyOf(buffer.position())
  }
}

class TranscribeTest : BridgeTest() {
  /**
   * Tokens 1 to 5 of the vocabulary joined, with the two bytes of é rejoined.
   */
  private val text = " Hi\"\\é"
  /**
   * Lazy, so the file is written only when a test first uses it, after the activity exists.
   */
  private val model by lazy { File(activity.cacheDir, "tiny.bin").apply { writeBytes(TinyWhisperModel.bytes()) } }
  private val audio by lazy { File(activity.cacheDir, "half-second.pcm").apply { writeBytes(ByteArray(16000)) } }

  /**
   * In the map sum, later pairs replace the defaults, so a modelPath or audioPath given here wins.
   */
  private fun transcribe(vararg options: Pair<String, Any>) = call("transcribe",
    JSONObject(mapOf("modelId" to "tiny", "audioPath" to audio.path, "threads" to 1) + options))

  private fun textOf(reply: JSONObject) = reply.getJSONObject("data").getString("text")

  @Test
  fun transcribeRunsTheBundledModel() {
    installAsset("whisper/tiny.bin", TinyWhisperModel.bytes())
    // Copies the asset into the models folder, where transcribe finds it by modelId alone.
    call("ensureModel", JSONObject().put("modelId", "tiny").put("assetFileName", "tiny.bin"))
    val data = transcribe("language" to "en", "returnSegments" to true).getJSONObject("data")
    assertEquals(text, data.getString("text"))
    val segments = data.getJSONArray("segments")
    val segment = segments.getJSONObject(0)
    // One segment from 0 to 500 ms: the closing timestamp 50388 is 25 steps above 50363, at 20 ms
    // a step.
    assertEquals(listOf(1, 0, 500, text), listOf(segments.length(), segment.getInt("start"), segment.getInt("end"), segment.getString("text")))
    // Segments appear only when returnSegments is set.
    assertFalse(transcribe().getJSONObject("data").has("segments"))
  }

  @Test
  fun transcribeRejectsBadInputAndRecovers() {
    assertEquals("modelId is required", error(call("transcribe", JSONObject())))
    assertEquals("audioPath is required", error(call("transcribe", JSONObject().put("modelId", "tiny"))))
    // With no copied model and no modelPath, the call fails before anything is loaded.
    assertEquals("modelPath is required when model 'tiny' is unavailable at files/whisper/models/tiny", error(transcribe()))
    val junk = File(activity.cacheDir, "junk.bin").apply { writeText("not a model") }
    assertEquals("Transcription failed: Failed to load model: $junk", error(transcribe("modelPath" to junk.path)))
    assertEquals("Transcription failed: Cannot read audio: /none.pcm", error(transcribe("modelPath" to model.path, "audioPath" to "/none.pcm")))
    assertEquals("Transcription failed: Unknown language: xx", error(transcribe("modelPath" to model.path, "language" to "xx")))
    // A valid load still works after the failures, and the bad path that follows still fails, so
    // neither a failed engine nor a loaded one is reused for a different path.
    assertEquals(text, textOf(transcribe("modelPath" to model.path)))
    assertEquals("Transcription failed: Failed to load model: $junk", error(transcribe("modelPath" to junk.path)))
  }

  @Test
  fun cancelFreesTheEngine() {
    assertEquals(text, textOf(transcribe("modelPath" to model.path)))
    val weights = model.readBytes()
    model.writeText("not a model")
    // The same path succeeds without the file being reread, so the engine from the first call is
    // reused even though the file is now junk.
    assertEquals(text, textOf(transcribe("modelPath" to model.path)))
    call("cancel")
    // After cancel the engine is released, so the next call reads the junk file and fails.
    assertEquals("Transcription failed: Failed to load model: $model", error(transcribe("modelPath" to model.path)))
    model.writeBytes(weights)
    // Restoring the weights makes the same path load again.
    assertEquals(text, textOf(transcribe("modelPath" to model.path)))
  }
}
