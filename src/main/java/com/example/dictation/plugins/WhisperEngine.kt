/*
 * Wraps a native speech-to-text library behind one cached handle: transcribe creates the handle on
 * first use, reuses it while the model path is unchanged and parses the native reply as JSON, and
 * close frees it.
 */
package com.example.dictation.plugins

import org.json.JSONObject

class WhisperEngine {
  companion object {
    init {
      System.loadLibrary("whisper_jni")
    }
  }

  private var handle: Long = 0
  private var handleModelPath: String? = null

  fun transcribe(
    modelPath: String,
    pcmPath: String,
    language: String,
    threads: Int,
    returnSegments: Boolean
  ): JSONObject {
    // A changed model path frees the old handle first, and threads only take effect when a new
    // handle is created.
    if (handle == 0L || modelPath != handleModelPath) {
      close()
      handle = nativeInit(modelPath, threads)
      handleModelPath = modelPath
    }
    val response = nativeTranscribe(handle, pcmPath, language, returnSegments)
    return JSONObject(response)
  }

  fun close() {
    if (handle != 0L) {
      nativeFree(handle)
      handle = 0
    }
  }

  external fun nativeInit(modelPath: String, threads: Int): Long

  external fun nativeTranscribe(
    engineHandle: Long,
    pcmPath: String,
    language: String,
    returnSegments: Boolean
  ): String

  external fun nativeFree(engineHandle: Long)
}
