/*
 * Checks that, without the native library, MainActivity answers initVolcEngine and even speak,
 * which otherwise gets no reply, with one fixed LIBRARY_UNAVAILABLE error envelope.
 */
package com.velriro.dsai

import io.flutter.plugin.common.MethodCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Run by pom.xml on its own, without the SDK's native library on java.library.path. */
@RunWith(RobolectricTestRunner::class)
class LibraryUnavailableTest {

    @Test
    fun everyCallAnswersLibraryUnavailable() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (method in listOf("initVolcEngine", "speak")) {
            var envelope: Any? = null
            // DartExecutor.deliver runs the handler on this thread, so a synchronous reply has
            // already set envelope before the assertion.
            activity.flutterEngine!!.dartExecutor.dartSide.send("speech_method", MethodCall(method, null)) { envelope = it }
            assertEquals(listOf("error", "LIBRARY_UNAVAILABLE", "火山引擎不可用", null), envelope)
        }
    }
}
