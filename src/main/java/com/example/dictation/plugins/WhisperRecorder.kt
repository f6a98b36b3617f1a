package com.example.dictation.plugins

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class WhisperRecorder(private val cacheDir: File) {
  private var recorder: AudioRecord? = null
  private val recording = AtomicBoolean(false)
  private var outFile: File? = null
  private var copyThread: Thread? = null
  private var startMs: Long = 0

  /**
   * Callers must already hold the record-audio permission, since the lint check is suppressed
   * here.
   */
  @SuppressLint("MissingPermission")
  fun start(sampleRateHz: Int = 16000) {
    // Raw 16-bit mono PCM: at 16000 Hz that is 32,000 bytes per second of audio.
    val bufSize = AudioRecord.getMinBufferSize(
      sampleRateHz,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT
    )
    val rec = AudioRecord(
      MediaRecorder.AudioSource.MIC,
      sampleRateHz,
      AudioFormat.CHANNEL_IN_MONO,
      AudioFormat.ENCODING_PCM_16BIT,
      bufSize
    )
    val dir = File(cacheDir, "whisper/audio")
    dir.mkdirs()
    outFile = File(dir, UUID.randomUUID().toString() + ".pcm")
    recorder = rec
    // The flag is set before the thread starts so its read loop does not exit at once.
    recording.set(true)
    startMs = System.currentTimeMillis()
    rec.startRecording()
    // Background thread copies raw PCM from the recorder into the output file until stopped.
    copyThread = thread(start = true) {
      FileOutputStream(outFile).use { out ->
        val buf = ByteArray(bufSize)
        while (recording.get()) {
          val read = rec.read(buf, 0, buf.size)
          if (read > 0) out.write(buf, 0, read)
        }
      }
    }
  }

  fun stop(): Pair<String, Long> {
    // Clearing the flag first lets the copy loop finish once its current read returns; the file is
    // complete and the recorder is no longer read once the loop's thread has ended.
    recording.set(false)
    copyThread?.join()
    recorder?.stop()
    recorder?.release()
    recorder = null
    val duration = System.currentTimeMillis() - startMs
    val path = outFile?.absolutePath ?: ""
    return Pair(path, duration)
  }

  fun cancel() {
    // Skips stop when not recording; the cancelled recording's file is deleted.
    if (recording.get()) File(stop().first).delete()
  }
}
