package com.example.dictation

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** The host's part of the WebView: there is no WebView provider under Robolectric. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerControllerStub {
  companion object {
    @JvmStatic
    @Implementation
    fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
      override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
      override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
    }
  }
}

/** Keeps every script the bridge sends to the page, in order. */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
  @Implementation
  override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
    scripts.add(script)
  }

  companion object {
    val scripts = CopyOnWriteArrayList<String>()
  }
}

/** Starts MainActivity and calls the Whisper plugin the way a web page does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowServiceWorkerControllerStub::class, RecordingShadowWebView::class])
abstract class BridgeTest {
  lateinit var controller: ActivityController<MainActivity>
  val activity: MainActivity get() = controller.get()

  @Before
  fun startApp() {
    ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
      packageName = "com.google.android.webview"
      versionName = "120.0"
    })
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  @After
  fun stopApp() {
    if (!activity.isDestroyed) controller.pause().stop().destroy()
  }

  /** Posts a call as a page does and answers its callback id. */
  fun send(method: String, options: JSONObject = JSONObject()): String {
    val id = "cb${nextId++}"
    val message = JSONObject().put("type", "message").put("callbackId", id).put("pluginId", "Whisper")
      .put("methodName", method).put("options", options)
    val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
    handler.postMessage(message.toString())
    return id
  }

  /** Every reply the page got so far for a callback id. */
  fun replies(id: String): List<JSONObject> = RecordingShadowWebView.scripts
    .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
    .filter { it.getString("callbackId") == id }

  /** Waits, running the main looper, until [value] answers. */
  fun <T : Any> waitFor(value: () -> T?): T {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      value()?.let { return it }
      Thread.sleep(10)
    }
    throw AssertionError("timed out")
  }

  /** Waits for the latest reply to a call that is [done]. */
  fun await(id: String, done: (JSONObject) -> Boolean = { true }) = waitFor { replies(id).lastOrNull()?.takeIf(done) }

  fun call(method: String, options: JSONObject = JSONObject()) = await(send(method, options))

  /** Adds an asset to the app's assets, packed as an APK holds it. */
  fun installAsset(path: String, bytes: ByteArray) {
    val apk = File.createTempFile("assets", ".apk").apply { deleteOnExit() }
    ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("assets/$path")); it.write(bytes) }
    activity.assets.addAssetPath(apk.absolutePath)
  }

  fun error(reply: JSONObject): String = reply.getJSONObject("error").getString("message")

  companion object {
    private var nextId = 0
  }
}
