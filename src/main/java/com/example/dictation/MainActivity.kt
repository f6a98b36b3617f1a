/*
 * Hosts the web bridge with the Whisper plugin registered.
 */
package com.example.dictation

import android.os.Bundle
import com.example.dictation.plugins.WhisperPlugin
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate, which builds the bridge.
        registerPlugin(WhisperPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
