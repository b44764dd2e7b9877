/*
 * Checks JvmCrashExceptionHandler and the crash follow-up in TelemetryController. The handler
 * writes crash.json only for a throwable whose stack points into io.fenteno code (the host crash's
 * only frame is com.host.App), and it passes every throwable on to the handler that was installed
 * before it. A new controller configured with crash reporting then sends the operation left open
 * by the crash as a trace span marked aborted by process crash, after which both crash files are
 * gone. The default handler is put back in finally because it is process-wide.
 */
package io.fenteno.telemetry

import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.telemetry.crash.CrashOpenOperation
import io.fenteno.telemetry.crash.JvmCrashExceptionHandler
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JvmCrashTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dir = File(context.filesDir, "fenteno/telemetry")

    @Test
    fun onlySdkCrashesAreParkedAndTheirAbortedOperationsReported() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, t -> handedOn += t }
            // This operation's 16-character span id and its name are what the aborted span is
            // matched on below.
            val open = CrashOpenOperation("a".repeat(32), "b".repeat(16), null, "fenteno.purchase", 1_000L, true)
            // The lambdas supply the directory, a true flag, the open operations and a session id;
            // install runs twice, and handedOn holding each throwable only once shows the second
            // install does not wrap the first.
            JvmCrashExceptionHandler({ dir }, { true }, { listOf(open) }, { "session-1" }).apply { install(); install() }
            val hostCrash = RuntimeException("host").apply { stackTrace = arrayOf(StackTraceElement("com.host.App", "run", "App.kt", 1)) }
            val sdkCrash = IllegalStateException("sdk bug")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), hostCrash)
            // The host crash is passed on but not written.
            assertFalse(File(dir, "crash.json").exists())
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), sdkCrash)
            assertTrue(File(dir, "crash.json").exists())
            assertEquals(listOf(hostCrash, sdkCrash), handedOn)

            // Next start: the report of the crash ends the operation it aborted as an error span.
            StandInBackend.start().use { backend ->
                val controller = TelemetryController(
                    contextProvider = { context },
                    httpClient = OkHttpClient(),
                    resourceAttributesProvider = {
                        TelemetryResourceAttributes(
                            "1.0", "15", "Google", "Pixel", "device-1", null, "full", "native",
                            "com.example", "2.0", "Example", BuildEnvironment.unknown, null, "en", "api-key",
                        )
                    },
                )
                controller.applyBackendConfiguration(
                    Json.parseToJsonElement("""{"mode":"enabled","endpoint":"${backend.url()}","crash_reporting":true,"traces_sample_rate":1.0}"""),
                    emptyList(),
                )
                val deadline = System.currentTimeMillis() + 10_000
                // Each pass flushes and waits 200 ms until a traces export mentions the abort,
                // failing after 10 s.
                while (backend.exports().none { it.signal == "traces" && it.body.contains("aborted by process crash") }) {
                    check(System.currentTimeMillis() < deadline) { "aborted span not sent: ${backend.exports()}" }
                    controller.flushForBackground()
                    Thread.sleep(200)
                }
                val aborted = backend.exports().first { it.body.contains("aborted by process crash") }.body
                assertTrue(aborted, aborted.contains("\"spanId\":\"${"b".repeat(16)}\",\"name\":\"fenteno.purchase\""))
                controller.teardown()
            }
            // Once reported, neither crash.json nor crash.processing.json remains, so the crash is
            // not sent again on a later start.
            assertFalse(File(dir, "crash.json").exists() || File(dir, "crash.processing.json").exists())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
