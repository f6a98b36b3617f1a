/*
 * Exposes on-device speech transcription to JavaScript as a Capacitor plugin: it makes a model
 * file available, records microphone audio and transcribes an audio file with a chosen model.
 * ensureModel works on its own thread. It either copies a bundled asset or downloads from a
 * manifest, and it reports progress through "modelDownloadProgress" events. Recording and
 * transcription run on the bridge executor. recordingActive tracks whether the recorder sits
 * between start and stop, and cancel sets downloadCancelRequested, which a running download polls.
 * load must run first, since it initialises the three lateinit collaborators every method uses.
 */
package com.example.dictation.plugins

import android.Manifest
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * The "microphone" alias declared here is the name that getPermissionState and
 * requestPermissionForAlias use below.
 */
@CapacitorPlugin(
    name = "Whisper",
    permissions = [
        Permission(
            alias = "microphone",
            strings = [Manifest.permission.RECORD_AUDIO]
        )
    ]
)
class WhisperPlugin : Plugin() {
    private lateinit var engine: WhisperEngine
    private lateinit var modelManager: WhisperModelManager
    private lateinit var recorder: WhisperRecorder

    /**
     * Volatile because the plugin thread reads it for the early checks in startRecordingInternal
     * and stopRecording, while executor tasks write it.
     */
    @Volatile
    private var recordingActive = false
    /**
     * Lets only one ensureModel body run at a time, and it is claimed with getAndSet inside the
     * worker thread.
     */
    private val downloadInProgress = AtomicBoolean(false)
    /**
     * The download polls this flag through shouldCancel. cancel sets it, and each ensureModel run
     * clears it at its start and again in its finally block.
     */
    internal val downloadCancelRequested = AtomicBoolean(false)

    override fun load() {
        // The asset reader loads the whole asset into memory as one byte array before handing it
        // to the model manager.
        modelManager = WhisperModelManager(
            context.filesDir,
            assetReader = { assetPath ->
                context.assets.open(assetPath).use { it.readBytes() }
            }
        )
        recorder = WhisperRecorder(context.cacheDir)
        engine = WhisperEngine()
    }

    @PluginMethod
    fun ensureModel(call: PluginCall) {
        val modelId = call.getString("modelId")
        val assetFileName = call.getString("assetFileName")
        // This parameter is optional, and whether it is present decides between the bundled asset
        // and the download.
        val manifestUrl = call.getString("manifestUrl")

        if (modelId.isNullOrBlank()) {
            call.reject("modelId is required")
            return
        }

        if (assetFileName.isNullOrBlank()) {
            call.reject("assetFileName is required")
            return
        }

        // Off the plugin thread, so that cancel and a concurrent call are answered during a download
        thread {
            // A rejected concurrent request must not reset the state of the running download
            if (downloadInProgress.getAndSet(true)) {
                call.reject("Model download already in progress")
                return@thread
            }

            try {
                downloadCancelRequested.set(false)
                // A missing or blank manifestUrl uses the bundled asset named by assetFileName.
                // Otherwise the model comes from the manifest, and assetFileName is required but
                // unused.
                val modelFile = if (manifestUrl.isNullOrBlank()) {
                    modelManager.ensureBundled(assetFileName, modelId)
                } else {
                    modelManager.downloadFromManifest(
                        manifestUrl = manifestUrl,
                        modelId = modelId,
                        onProgress = { downloadedBytes, totalBytes ->
                            val progress = JSObject()
                            progress.put("modelId", modelId)
                            progress.put("downloadedBytes", downloadedBytes)
                            if (totalBytes != null) {
                                // totalBytes can be null, and then the key is left out of the
                                // event rather than sent as null.
                                progress.put("totalBytes", totalBytes)
                            }
                            progress.put("inProgress", true)
                            notifyListeners("modelDownloadProgress", progress)
                        },
                        shouldCancel = { downloadCancelRequested.get() }
                    )
                }

                val result = JSObject()
                result.put("ok", true)
                result.put("path", modelFile.file.absolutePath)
                result.put("bytes", modelFile.file.length())
                result.put("modelId", modelFile.modelId)
                result.put("source", modelFile.source.name.lowercase())
                call.resolve(result)
            } catch (ex: InterruptedException) {
                call.reject("Model download cancelled", ex)
            } catch (ex: Exception) {
                call.reject("Failed to ensure model: ${ex.message}", ex)
            } finally {
                // Sends a closing event with inProgress false so listeners can end their progress
                // display. "cancelled" shows whether cancel was requested during this run.
                val wasActive = downloadInProgress.getAndSet(false)
                if (wasActive) {
                    val progress = JSObject()
                    progress.put("modelId", modelId)
                    progress.put("inProgress", false)
                    progress.put("cancelled", downloadCancelRequested.get())
                    notifyListeners("modelDownloadProgress", progress)
                }
                // Clearing the flag here keeps a cancel that arrived late in this run from
                // aborting the next download.
                downloadCancelRequested.set(false)
            }
        }
    }

    @PluginMethod
    fun startRecording(call: PluginCall) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            // The framework calls onMicrophonePermissionResult with this same call once the user
            // answers, so the recording request resumes from there.
            requestPermissionForAlias("microphone", call, "onMicrophonePermissionResult")
            return
        }

        startRecordingInternal(call)
    }

    @PermissionCallback
    private fun onMicrophonePermissionResult(call: PluginCall) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("RECORD_AUDIO permission denied")
            return
        }

        startRecordingInternal(call)
    }

    private fun startRecordingInternal(call: PluginCall) {
        // This check runs on the calling thread before the executor hop, so validation errors
        // reject at once.
        if (recordingActive) {
            call.reject("Recording already in progress")
            return
        }

        // The sample rate defaults to 16000 Hz when absent, and zero or negative values are
        // rejected.
        val sampleRateHz = call.getInt("sampleRateHz") ?: 16_000
        if (sampleRateHz <= 0) {
            call.reject("sampleRateHz must be greater than 0")
            return
        }

        bridge.execute {
            try {
                recorder.start(sampleRateHz)
                // The flag is set only after recorder.start returns, so a throwing start leaves it
                // false.
                recordingActive = true

                val result = JSObject()
                result.put("ok", true)
                call.resolve(result)
            } catch (ex: Exception) {
                recordingActive = false
                call.reject("Failed to start recording: ${ex.message}", ex)
            }
        }
    }

    @PluginMethod
    fun stopRecording(call: PluginCall) {
        if (!recordingActive) {
            call.reject("No active recording")
            return
        }

        bridge.execute {
            try {
                // recorder.stop yields the recorded file path and its duration in milliseconds.
                val (audioPath, durationMs) = recorder.stop()
                recordingActive = false

                val result = JSObject()
                result.put("audioPath", audioPath)
                result.put("durationMs", durationMs)
                call.resolve(result)
            } catch (ex: Exception) {
                // The flag is reset even on failure, so a broken recorder does not block later
                // startRecording calls.
                recordingActive = false
                call.reject("Failed to stop recording: ${ex.message}", ex)
            }
        }
    }

    @PluginMethod
    fun transcribe(call: PluginCall) {
        val modelId = call.getString("modelId")
        val audioPath = call.getString("audioPath")
        val explicitModelPath = call.getString("modelPath")
        // The language defaults to "en" when not given.
        val language = call.getString("language") ?: "en"
        // The thread count defaults to 2, and anything below 1 is raised to 1, for example 0 or -3
        // becomes 1.
        val threads = (call.getInt("threads") ?: 2).coerceAtLeast(1)
        val returnSegments = call.getBoolean("returnSegments") ?: false

        if (modelId.isNullOrBlank()) {
            call.reject("modelId is required")
            return
        }

        if (audioPath.isNullOrBlank()) {
            call.reject("audioPath is required")
            return
        }

        // An explicit modelPath wins over the per-id location, and modelId is still required even
        // when modelPath is given.
        val modelPath = explicitModelPath ?: resolveModelPath(modelId)
        if (modelPath == null) {
            call.reject("modelPath is required when model '$modelId' is unavailable at files/whisper/models/$modelId")
            return
        }

        bridge.execute {
            try {
                // tookMs covers only the engine.transcribe call and excludes the JSON conversion
                // afterwards.
                val started = System.currentTimeMillis()
                val nativeResult = engine.transcribe(
                    modelPath = modelPath,
                    pcmPath = audioPath,
                    language = language,
                    threads = threads,
                    returnSegments = returnSegments
                )
                val tookMs = System.currentTimeMillis() - started

                val result = JSObject()
                // A native result without "text" yields an empty string instead of failing.
                result.put("text", nativeResult.optString("text", ""))
                result.put("tookMs", tookMs)

                if (returnSegments && nativeResult.has("segments")) {
                    val segments = nativeResult.getJSONArray("segments")
                    // The segments are copied only when requested and present, and the JSONArray
                    // becomes a JSArray by a round trip through its string form.
                    result.put("segments", JSArray(segments.toString()))
                }

                call.resolve(result)
            } catch (ex: Exception) {
                call.reject("Transcription failed: ${ex.message}", ex)
            }
        }
    }

    @PluginMethod
    fun cancel(call: PluginCall) {
        bridge.execute {
            try {
                // Only an active recording is cancelled, and its audio goes to recorder.cancel
                // rather than being returned as stopRecording would.
                if (recordingActive) {
                    recorder.cancel()
                    recordingActive = false
                }

                // The flag is set even when no download runs, and the next ensureModel clears it
                // before starting. cancel resolves ok whether or not anything was active.
                downloadCancelRequested.set(true)
                engine.close()

                val result = JSObject()
                result.put("ok", true)
                call.resolve(result)
            } catch (ex: Exception) {
                call.reject("Failed to cancel operation: ${ex.message}", ex)
            }
        }
    }

    override fun handleOnDestroy() {
        // The isInitialized guards cover a destroy that happens before load has assigned these
        // fields.
        if (this::engine.isInitialized) {
            engine.close()
        }
        if (this::recorder.isInitialized && recordingActive) {
            recorder.cancel()
        }
        recordingActive = false
        super.handleOnDestroy()
    }

    /**
     * Canonical paths resolve ".." and symlinks, so an id that lands on the base itself (".") or
     * outside it ("../x" becomes files/whisper/x) returns null. A valid existing id returns the
     * non-canonical absolute path, for example files/whisper/models/base.
     */
    private fun resolveModelPath(modelId: String): String? {
        val baseDir = File(context.filesDir, "whisper/models")
        val candidate = File(context.filesDir, "whisper/models/$modelId")
        val canonicalBase = baseDir.canonicalFile.toPath()
        val canonicalCandidate = candidate.canonicalFile.toPath()
        if (canonicalCandidate == canonicalBase || !canonicalCandidate.startsWith(canonicalBase)) {
            return null
        }
        return if (candidate.exists()) candidate.absolutePath else null
    }
}
