/*
 * Drives startRecording, stopRecording and cancel with a fake microphone that is installed through
 * Robolectric's ShadowAudioRecord source provider. For each recorder, the source fills every read
 * with a running byte count kept in served, so the tests can tell which recorder was used and
 * compare the saved file with what it delivered. Permission is either granted up front in start or
 * answered through the shadow activity's result for the request that the plugin starts.
 */
package com.example.dictation

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES
import android.content.pm.PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.media.AudioRecord
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

class RecordingTest : BridgeTest() {
  /**
   * Bytes handed out so far by each recorder; the recording thread writes it and the test thread
   * reads it.
   */
  private val served = ConcurrentHashMap<AudioRecord, Int>()
  /**
   * Volatile because the test changes it while the recording thread sleeps in reads.
   */
  @Volatile private var readMs = 10L

  /** The microphone: byte n of a recording is n % 256, about 10 ms of audio a read. */
  @Before
  fun microphone() = ShadowAudioRecord.setSourceProvider { record ->
    served.putIfAbsent(record, 0)
    object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        Thread.sleep(readMs)
        // A read returns at most 320 bytes, and fewer when the caller asks for less.
        val count = minOf(size, 320)
        val start = served.getValue(record)
        // Continuing from start keeps the sequence unbroken across reads: after two full reads,
        // the next byte written is 640 % 256 = 128.
        for (i in 0 until count) data[offset + i] = ((start + i) % 256).toByte()
        served[record] = start + count
        return count
      }
    }
  }

  /** Plays the system's permission dialog for the request that the activity started. */
  private fun answerPermission(granted: Boolean) {
    // waitFor runs the main looper until the plugin has launched the permission request.
    val request = waitFor { shadowOf(activity).nextStartedActivityForResult }.intent
    assertEquals(listOf(RECORD_AUDIO), request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
    // The grant is recorded in the shadow application before the result is delivered, so a
    // permission check after the dialog agrees with the answer.
    if (granted) shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
      .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(RECORD_AUDIO))
      .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (granted) PERMISSION_GRANTED else PERMISSION_DENIED)))
  }

  private fun start(options: JSONObject = JSONObject()): JSONObject {
    // Granting first means no dialog is shown and the call answers directly.
    shadowOf(activity.application).grantPermissions(RECORD_AUDIO)
    return call("startRecording", options)
  }

  /** The microphone's recorder, once the recording has read from it. */
  private val record get() = waitFor { served.keys.singleOrNull() }

  private fun isStopped(record: AudioRecord) = record.recordingState == AudioRecord.RECORDSTATE_STOPPED

  @Test
  fun startRecordingAsksForTheMicrophone() {
    val denied = send("startRecording")
    answerPermission(granted = false)
    assertEquals("RECORD_AUDIO permission denied", error(await(denied)))

    val granted = send("startRecording")
    answerPermission(granted = true)
    assertTrue(await(granted).getJSONObject("data").getBoolean("ok"))
    // Without sampleRateHz the recorder runs at 16000 Hz.
    assertEquals(16000, record.sampleRate)
  }

  @Test
  fun stopRecordingAnswersThePcmFile() {
    start(JSONObject().put("sampleRateHz", 8000))
    val record = record
    // About 200 ms of fast reads are recorded before the slow reads begin.
    Thread.sleep(200)
    readMs = 300
    Thread.sleep(50) // stopRecording comes while a read is under way
    val data = call("stopRecording").getJSONObject("data")
    assertTrue(isStopped(record))
    assertEquals(8000, record.sampleRate)
    assertTrue(data.getLong("durationMs") >= 200)
    val file = File(data.getString("audioPath"))
    assertEquals(File(activity.cacheDir, "whisper/audio").canonicalFile, file.parentFile.canonicalFile)
    assertTrue(file.name.endsWith(".pcm"))
    val bytes = file.readBytes()
    // The pause lets the 300 ms read that was under way at stop finish, so equality shows the file
    // holds every byte served, that read included, and that none arrive afterwards.
    Thread.sleep(400)
    assertEquals(served.getValue(record), bytes.size)
    assertTrue(bytes.isNotEmpty())
    // The n % 256 pattern holds only if the reads were written in order, with no gap or repeat.
    bytes.forEachIndexed { n, b -> assertEquals((n % 256).toByte(), b) }
  }

  @Test
  fun recordingCallsOutOfTurnAreRejected() {
    assertEquals("No active recording", error(call("stopRecording")))
    assertEquals("sampleRateHz must be greater than 0", error(start(JSONObject().put("sampleRateHz", 0))))
    start()
    assertEquals("Recording already in progress", error(start()))
  }

  @Test
  fun cancelStopsARecording() {
    start()
    val record = record
    assertTrue(call("cancel").getJSONObject("data").getBoolean("ok"))
    assertTrue(isStopped(record))
    // After cancel no recording is left for stopRecording to finish.
    assertEquals("No active recording", error(call("stopRecording")))
  }

  @Test
  fun destroyingTheActivityStopsARecording() {
    start()
    val record = record
    // Only the activity's own teardown can stop the recorder here, because stopApp skips teardown
    // once the activity is destroyed.
    controller.pause().stop().destroy()
    assertTrue(isStopped(record))
  }
}
