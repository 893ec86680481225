/*
 * Drives MainActivity as the Dart app would: each test builds a fresh activity, sends listen on
 * speech_event, then makes speech_method calls and checks the replies and the events that follow.
 * Replies arrive inside send, while events come later from the engine's own thread, so waitFor and
 * runFor keep idling the Robolectric main looper with short real sleeps. end destroys the engine
 * and clears the microphone property so that no test inherits either.
 */
package com.velriro.dsai

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each channel call through MainActivity as the Dart app reaches it: its engine's DartExecutor. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * The account arguments the start calls need; anEmptyTokenGivesAnEngineError overrides token
     * with an empty string to make the connection fail.
     */
    private val account = mapOf("appid" to "app", "token" to "secret", "cluster" to "c", "userId" to "u", "deviceId" to "d")
    /**
     * Payload of each speech_event envelope in arrival order; events come as ["success", event],
     * hence index 1 below.
     */
    private val events = mutableListOf<Map<*, *>>()
    private lateinit var dart: BinaryMessenger

    @Before
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = activity.flutterEngine!!.dartExecutor.dartSide
        dart.setMessageHandler("speech_event") { message, _ -> events.add((message as List<*>)[1] as Map<*, *>) }
        // The handler is registered first because deliver drops an event sent to a channel that
        // has no Dart handler.
        dart.send("speech_event", MethodCall("listen", null), null)
    }

    @After
    fun end() {
        // Stops the engine so nothing it still has queued reaches a later test.
        call("destroyEngine")
        // startRecording reads this property at each listening start, so it must not outlive the
        // test.
        System.clearProperty("speechengine.microphone")
    }

    private fun call(method: String, arguments: Map<String, String>? = null): List<*>? {
        var envelope: List<*>? = null
        // The reply comes inside send, so envelope is already set; null means notImplemented, as
        // MethodChannel replies null for it.
        dart.send("speech_method", MethodCall(method, arguments)) { envelope = it as List<*>? }
        return envelope
    }

    private fun speak(text: String) = account + mapOf("text" to text, "voiceTypeOnline" to "v")

    private fun methods() = events.map { it["method"] }

    private fun valuesOf(method: String, key: String) = events.filter { it["method"] == method }.map { it[key] }

    /** Runs the main looper until the method has come as often as asked. */
    private fun waitFor(method: String, times: Int = 1) {
        val end = System.nanoTime() + 20_000_000_000
        while (methods().count { it == method } < times) {
            check(System.nanoTime() < end) { "no $method in ${methods()}" }
            // idle runs what the main looper has due now; the sleep gives the engine thread,
            // ticking every 5 ms, time to move on.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Runs the main looper this long, to show what else comes. */
    private fun runFor(ms: Long) {
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun unknownMethodIsNotImplementedAndEventsStopWithTheListener() {
        assertNull(call("speak"))
        call("initVolcEngine")
        // Twenty characters play for about 200 ms at 10 ms a character, so events are still due
        // when cancel is sent.
        call("startSpeakingPage", speak("字".repeat(20)))
        waitFor("onEngineStart")
        assertEquals(mapOf("channel" to "volcEngine", "platform" to "android", "type" to "SynthesizerListener",
            "method" to "onEngineStart"), events[0])
        dart.send("speech_event", MethodCall("cancel", null), null)
        val heard = events.size
        runFor(400)
        assertEquals(heard, events.size)
    }

    @Test
    fun startCallsNeedInitVolcEngine() {
        assertEquals("error", call("startListening", account)!![0])
        runFor(200)
        assertEquals(emptyList<Any>(), methods())
        assertEquals(listOf("success", "Init volcEngine"), call("initVolcEngine"))
        call("startListening", account)
        waitFor("onEngineStart")
    }

    @Test
    fun recognitionGivesTheWholeTextSoFarThenTheFinalResult() {
        val microphone = File.createTempFile("microphone", ".txt")
        microphone.deleteOnExit()
        // The engine hears one word every 50 ms, posting a volume level and then the text so far,
        // and ends the round itself after the fourth.
        microphone.writeText("turn on\nthe light")
        System.setProperty("speechengine.microphone", microphone.path)
        call("initVolcEngine")
        assertEquals(listOf("success", "Listening started"), call("startListening", account))
        waitFor("onEngineStop")
        assertEquals(listOf("onConnectionConnected", "onEngineStart") + List(4) { listOf("onVolumeLevel", "onPartialResult") }.flatten()
            + listOf("onFinalResult", "onEngineStop"), methods())
        // The newline counts as a space, since partial texts join the words heard so far.
        assertEquals(listOf("turn", "turn on", "turn on the", "turn on the light"), valuesOf("onPartialResult", "text"))
        assertEquals(listOf("turn on the light"), valuesOf("onFinalResult", "text"))
    }

    @Test
    fun stopListeningGivesTheFinalResultAndCancelListeningDoesNot() {
        call("initVolcEngine")
        call("startListening", account)
        waitFor("onEngineStart")
        // No microphone file is set here, so nothing is heard, yet stopping still gives an
        // onFinalResult before onEngineStop.
        call("stopListening")
        waitFor("onEngineStop")
        assertEquals(listOf("onConnectionConnected", "onEngineStart", "onFinalResult", "onEngineStop"), methods())
        events.clear()
        call("startListening", account)
        waitFor("onEngineStart")
        call("cancelListening")
        waitFor("onEngineStop")
        assertFalse("onFinalResult" in methods())
    }

    @Test
    fun pageSynthesisPlaysEachSentenceAndFinishesOnceAfterTheLast() {
        call("initVolcEngine")
        assertEquals("error", call("startSpeakingPage", account + ("voiceTypeOnline" to "v"))!![0])
        // The three sentences, ending in 。, ！ and ？, are synthesized one by one, so
        // onTtsSynthesisBegin comes three times but onTtsFinishPlaying only after the last.
        call("startSpeakingPage", speak("你好。再见！明天见？"))
        waitFor("onTtsFinishPlaying")
        runFor(200)
        assertEquals(3, methods().count { it == "onTtsSynthesisBegin" })
        assertEquals(1, methods().count { it == "onTtsFinishPlaying" })
        assertEquals("onTtsFinishPlaying", methods().last())
    }

    @Test
    fun pageSynthesisCutsALongSentenceInto300Characters() {
        call("initVolcEngine")
        // 650 characters with no sentence mark are cut into 300, 300 and 50 characters, hence 600,
        // 600 and 100 bytes.
        call("startSpeakingPage", speak("字".repeat(650)))
        waitFor("onTtsFinishPlaying")
        // The stand-in's audio is two bytes a character.
        assertEquals(listOf(600, 600, 100), valuesOf("onTtsAudioData", "data").map { (it as ByteArray).size })
    }

    @Test
    fun streamSynthesisSplitsAtSentenceMarksOnly() {
        call("initVolcEngine")
        // The 350-character sentence stays whole though longer than 300, and the marks give no
        // audio: 350 and 1 characters make 700 and 2 bytes.
        assertEquals(listOf("success", "Speaking startedStream"), call("startSpeakingStream", speak("字".repeat(350) + "。好！")))
        waitFor("onTtsFinishPlaying")
        assertEquals(listOf(700, 2), valuesOf("onTtsAudioData", "data").map { (it as ByteArray).size })
    }

    @Test
    fun pauseHoldsPlaybackUntilResumeAndStopEndsIt() {
        call("initVolcEngine")
        call("startSpeakingPage", speak("字".repeat(100)))
        waitFor("onTtsStartPlaying")
        call("pauseSpeaking")
        runFor(600)
        assertFalse("onTtsFinishPlaying" in methods())
        call("resumeSpeaking")
        waitFor("onTtsFinishPlaying")
        events.clear()
        call("startSpeakingPage", speak("字".repeat(100)))
        waitFor("onTtsStartPlaying")
        call("stopSpeaking")
        waitFor("onEngineStop")
        runFor(600)
        assertFalse("onTtsFinishPlaying" in methods())
    }

    @Test
    fun destroyEngineEndsItAndTheNextStartMakesANewOne() {
        call("initVolcEngine")
        call("startListening", account)
        waitFor("onEngineStart")
        assertEquals(listOf("success", "Engine destroy"), call("destroyEngine"))
        events.clear()
        // After destroyEngine, stopListening yields no events; the next startListening then works
        // without a new initVolcEngine.
        call("stopListening")
        runFor(200)
        assertEquals(emptyList<Any>(), methods())
        call("startListening", account)
        waitFor("onEngineStart")
    }

    @Test
    fun anEmptyTokenGivesAnEngineError() {
        call("initVolcEngine")
        // An empty token fails the connection, so only onEngineError comes and the round never
        // starts.
        call("startListening", account + ("token" to ""))
        waitFor("onEngineError")
        runFor(200)
        assertEquals(listOf("onEngineError"), methods())
    }
}
