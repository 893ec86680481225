/*
 * Reads a calls file line by line and plays each line against a fresh MainActivity, printing every
 * reply and every speech_event payload as it arrives. Calls run back to back. Only wait lines idle
 * the main looper, so whatever needs it appears during a wait, and a wait at the end shows what
 * follows the last call.
 */
package com.velriro.dsai

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, and no test: plays the Dart app's part. Builds MainActivity under Robolectric, listens
 * on "speech_event" and sends on "speech_method" the calls of the file named by the system
 * property calls, one a line: `METHOD` or `METHOD {json arguments}`; `wait MS` runs the main
 * looper that long; `#` starts a comment.
 * mvn test -Dtest=SpeechExample -Dcalls=FILE [-Dspeechengine.microphone=FILE]
 */
@RunWith(RobolectricTestRunner::class)
class SpeechExample {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor.dartSide
        // Audio bytes are printed as a size, since they are not readable text.
        dart.setMessageHandler("speech_event") { message, _ ->
            println("event ${((message as List<*>)[1] as Map<*, *>).mapValues { (_, v) -> if (v is ByteArray) "${v.size} bytes" else v }}")
        }
        dart.send("speech_event", MethodCall("listen", null), null)
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            // Splits once at the first run of whitespace, giving the method name and, if there is
            // one, its JSON arguments taken whole.
            val parts = line.split(Regex("\\s+"), 2)
            if (parts[0] == "wait") {
                val end = System.nanoTime() + parts[1].toLong() * 1_000_000
                while (System.nanoTime() < end) {
                    shadowOf(Looper.getMainLooper()).idle()
                    Thread.sleep(5)
                }
                continue
            }
            val json = parts.getOrNull(1)?.let { JSONObject(it) }
            // Only the top-level keys become the map; nested objects and arrays stay JSONObject
            // and JSONArray values.
            val arguments = json?.keys()?.asSequence()?.associateWith { json.get(it) }
            dart.send("speech_method", MethodCall(parts[0], arguments)) { reply ->
                val envelope = reply as List<*>?
                println(when {
                    // A null envelope is how MethodChannel answers notImplemented.
                    envelope == null -> "notImplemented ${parts[0]}"
                    envelope[0] == "error" -> "error ${parts[0]}: ${envelope[1]} ${envelope[2]}"
                    else -> "reply ${parts[0]}: ${envelope[1]}"
                })
            }
        }
    }
}
