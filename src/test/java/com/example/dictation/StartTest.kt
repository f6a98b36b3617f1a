/*
 * Checks that MainActivity puts the Whisper plugin on its bridge and that cancel, with nothing
 * running, succeeds with ok set to true.
 */
package com.example.dictation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class StartTest : BridgeTest() {
  @Test
  fun mainActivityStartsWithWhisperPluginOnTheBridge() {
    assertNotNull(activity.bridge.getPlugin("Whisper"))
    val reply = call("cancel")
    assertEquals(true, reply.getBoolean("success"))
    assertEquals(true, reply.getJSONObject("data").getBoolean("ok"))
  }
}
