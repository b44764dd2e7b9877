package io.fenteno.telemetry

import io.fenteno.telemetry.crash.CrashOpenOperation
import io.fenteno.telemetry.crash.JvmCrashExceptionHandler
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit.MILLISECONDS

@RunWith(RobolectricTestRunner::class)
class JvmCrashTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dir = File(context.filesDir, "fenteno/telemetry")

    /** (name, spanId, parentSpanId) of every span in an OTLP traces body. */
    private fun spans(body: String) = Json.parseToJsonElement(body).jsonObject["resourceSpans"]!!.jsonArray
        .flatMap { it.jsonObject["scopeSpans"]!!.jsonArray }.flatMap { it.jsonObject["spans"]!!.jsonArray }
        .map { s -> listOf("name", "spanId", "parentSpanId").map { s.jsonObject[it]?.jsonPrimitive?.content } }

    @Test
    fun sdkCrashIsParkedThenReportedOnTheNextStart() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, t -> handedOn += t }
            val open = CrashOpenOperation("a".repeat(32), "b".repeat(16), null, "fenteno.purchase", 1_000L, true)
            JvmCrashExceptionHandler({ dir }, { true }, { listOf(open) }, { "session-1" }).apply { install(); install() }
            val hostCrash = RuntimeException("host").apply { stackTrace = arrayOf(StackTraceElement("com.host.App", "run", "App.kt", 1)) }
            val sdkCrash = IllegalStateException("sdk bug")
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), hostCrash)
            assertFalse(File(dir, "crash.json").exists())
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), sdkCrash)
            assertTrue(File(dir, "crash.json").exists())
            assertEquals(listOf(hostCrash, sdkCrash), handedOn)

            // Next start: the configuration activates export, the parked crash and the operations are sent.
            CollectorStub().use { collector ->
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
                    Json.parseToJsonElement(
                        """{"mode":"enabled","endpoint":"${collector.endpoint}","otel_key":"k","crash_reporting":true,"traces_sample_rate":1.0}""",
                    ),
                    emptyList(),
                )
                runBlocking { withPropagatedSpan(controller, "fenteno.sdk.start") { withPropagatedSpan(controller, "fenteno.sdk.init") { } } }

                val bodies = mutableMapOf<String, MutableList<String>>()
                fun traced() = bodies["/v1/traces"].orEmpty().flatMap(::spans)
                fun logs() = bodies["/v1/logs"].orEmpty().joinToString()
                val deadline = System.currentTimeMillis() + 10_000
                while (System.currentTimeMillis() < deadline &&
                    !(logs().contains("device.crash") && traced().map { it[0] }.containsAll(listOf("fenteno.sdk.init", "fenteno.purchase")))
                ) {
                    controller.flushForBackground()
                    collector.requests.poll(200, MILLISECONDS)?.let { bodies.getOrPut(it.path) { mutableListOf() } += it.body }
                }
                assertTrue(logs(), logs().contains("\"eventName\":\"device.crash\"") && logs().contains("sdk bug") && logs().contains("session-1"))
                val (start, init, aborted) = listOf("fenteno.sdk.start", "fenteno.sdk.init", "fenteno.purchase").map { name ->
                    traced().single { it[0] == name }
                }
                // The nested span is parented by the propagated one; the open operation ends as aborted.
                assertEquals(start[1], init[2])
                assertEquals("b".repeat(16), aborted[1])
                controller.teardown()
            }
            assertFalse(File(dir, "crash.json").exists() || File(dir, "crash.processing.json").exists())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
