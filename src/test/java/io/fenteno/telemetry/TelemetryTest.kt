package io.fenteno.telemetry

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.Lifecycle.Event.ON_PAUSE
import androidx.lifecycle.Lifecycle.Event.ON_RESUME
import androidx.lifecycle.Lifecycle.Event.ON_START
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import io.fenteno.ext.Fenteno
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.providers.InitializerProvider
import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.telemetry.crash.JvmCrashExceptionHandler
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** The start with telemetry on in the configuration (API key `telemetry-key`), the stand-in as collector. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() {
        // The SDK's state outlives a test in the same JVM: stop a configuration fetch left running
        // and mark the SDK not started, so the next `Fenteno { }` starts again.
        PLYManager.configurationManager.cancel()
        PLYSessionManager.sdkStarted = false
    }

    @After
    fun tearDown() {
        backend.close()
        PLYManager.telemetryController.teardown()
    }

    /** Starts the SDK as an app does, then sends the app to the background (which flushes telemetry) and back. */
    private fun startAndBackground(data: Path = Paths.get("stubs/backend/data")) {
        backend = StandInBackend(data)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        Robolectric.setupContentProvider(InitializerProvider::class.java)
        // The controller is a process-wide singleton: give it back the state of a new process (pending) for each start.
        PLYManager.telemetryController.apply {
            teardown()
            // Reflection on private members: renaming `state`, `disabledFastPath` or the
            // `RuntimeState.Pending` object breaks this set-up at run time.
            javaClass.getDeclaredField("state").apply { isAccessible = true }
                .set(this, Class.forName("${javaClass.name}\$RuntimeState\$Pending").getField("INSTANCE").get(null))
            // Cleared so the new start does not inherit its value from an earlier test.
            javaClass.getDeclaredField("disabledFastPath").apply { isAccessible = true }.setBoolean(this, false)
        }
        Robolectric.buildActivity(Activity::class.java).setup()
        val started = AtomicBoolean()
        Fenteno {
            context(context)
            apiKey("telemetry-key")
            proxy(backend.url())
            // Only a start without an error counts as started.
            onInitialized { started.set(it == null) }
        }
        // The main looper is idled on each poll so that posted work, such as the `onInitialized`
        // callback, runs.
        awaitUntil("start") { shadowOf(Looper.getMainLooper()).idle(); started.get() }
        // The process goes to the background and comes back (driven directly: the process lifecycle
        // follows the first application of the test JVM only).
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        listOf(ON_PAUSE, ON_STOP, ON_START, ON_RESUME).forEach(process::handleLifecycleEvent)
    }

    private fun awaitUntil(what: String, seconds: Int = 10, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "$what: ${backend.exports()}" }
            Thread.sleep(50)
        }
    }

    private fun exports(signal: String) = backend.exports().filter { it.signal == signal }

    @Test
    fun startExportsItsSpansLogsAndMetricsAndAnSdkCrashIsReportedOnTheNextStart() {
        startAndBackground()
        // the start's spans are queued asynchronously: one may land after the background flush, which the next one sends
        awaitUntil("start's telemetry") {
            // Flushing on each poll sends whatever was queued after the previous flush.
            PLYManager.telemetryController.flushForBackground()
            exports("traces").any { it.body.contains("\"name\":\"fenteno.sdk.start\"") && it.body.contains("\"name\":\"fenteno.sdk.init\"") } &&
                exports("logs").any { it.body.contains("SDK starting duration") } &&
                exports("metrics").any { it.body.contains("fenteno.operation.duration") }
        }
        // fenteno.sdk.init runs inside fenteno.sdk.start: its span is the child of the start's.
        val traces = exports("traces").joinToString { it.body }
        // Relies on `spanId` being serialised just before `name` in each span.
        val startSpanId = Regex("\"spanId\":\"(\\w+)\",\"name\":\"fenteno.sdk.start\"").find(traces)!!.groupValues[1]
        assertTrue(traces, traces.contains("\"parentSpanId\":\"$startSpanId\",\"name\":\"fenteno.sdk.init\""))
        backend.exports().forEach {
            // Exports carry the collector's key from the configuration; the app's API key travels
            // only as a resource attribute.
            assertEquals("stand-in-otel-key", it.authorization)
            assertTrue(it.body, it.body.contains("{\"key\":\"service.name\",\"value\":{\"stringValue\":\"fenteno-android-sdk\"}}"))
            assertTrue(it.body, it.body.contains("{\"key\":\"fenteno.api_key\",\"value\":{\"stringValue\":\"telemetry-key\"}}"))
        }

        // Crash reporting is on: the SDK's handler (installed once per process, so left in place) parks a
        // crash thrown from io.fenteno code.
        awaitUntil("crash handler installed") { Thread.getDefaultUncaughtExceptionHandler() is JvmCrashExceptionHandler }
        // The thread's class lives under io.fenteno, so the handler takes this crash as the SDK's;
        // `join` waits until it has been written.
        thread { throw IllegalStateException("sdk bug") }.join()
        assertTrue(File(context.filesDir, "fenteno/telemetry/crash.json").exists())

        // The next process builds a new controller; its start reports the crash.
        val next = TelemetryController(
            contextProvider = { context },
            httpClient = OkHttpClient(),
            resourceAttributesProvider = {
                TelemetryResourceAttributes(
                    "1.0", "15", "Google", "Pixel", "device-1", null, "full", "native",
                    "com.example", "2.0", "Example", BuildEnvironment.unknown, null, "en", "telemetry-key",
                )
            },
        )
        // Applying the configuration starts this controller, which reports the crash parked by the
        // previous one.
        next.applyBackendConfiguration(PLYManager.configuration.telemetry, emptyList())
        awaitUntil("device.crash") { next.flushForBackground(); exports("logs").any { it.body.contains("\"eventName\":\"device.crash\"") && it.body.contains("sdk bug") } }
        next.teardown()
    }

    @Test
    fun backendCallsAreMeasured() {
        startAndBackground()
        awaitUntil("the configuration call's span and metric") {
            PLYManager.telemetryController.flushForBackground()
            exports("traces").any { it.body.contains("\"name\":\"GET app/{sha1}/configuration\"") } &&
                exports("metrics").any { it.body.contains("fenteno.http.request.duration") && it.body.contains("app/{sha1}/configuration") }
        }
    }

    @Test
    fun collectorRefusalsAndTheToggle() {
        // 429 with Retry-After: the batch is kept and sent again no sooner than told; 400: the batch is dropped.
        val data = Files.createTempDirectory("stand-in")
        Paths.get("stubs/backend/data").toFile().copyRecursively(data.toFile())
        Files.writeString(data.resolve("collector.txt"), "traces 429 2\nlogs 400\n")
        startAndBackground(data)
        awaitUntil("traces sent again, then logs") { exports("traces").size >= 2 && exports("logs").isNotEmpty() }
        // The first two traces exports: the refused one and its retry.
        val (refused, retried) = exports("traces")
        assertEquals(listOf(429, 200), listOf(refused.status, retried.status))
        // the refused spans are sent again first; spans ended since then may join them
        val spanIds = { export: StandInBackend.Export -> Regex("\"spanId\":\"(\\w+)\"").findAll(export.body).map { it.groupValues[1] }.toList() }
        assertEquals(spanIds(refused), spanIds(retried).take(spanIds(refused).size))
        // At least the 2 s of Retry-After between the refusal and the retry.
        assertTrue(retried.atMillis - refused.atMillis >= 2_000)
        val dropped = exports("logs").first()
        assertEquals(400, dropped.status)
        PLYManager.telemetryController.flushForBackground()
        // A lost record cannot be polled for, so the test waits a fixed second after flushing.
        Thread.sleep(1_000)
        // The first log record's text up to `observedTimeUnixNano`, used as a fragment identifying
        // that record.
        val droppedRecord = dropped.body.substringAfter("\"logRecords\":[").substringBefore(",\"observedTimeUnixNano\"")
        assertTrue(exports("logs").drop(1).none { it.body.contains(droppedRecord) })
        backend.close()

        // The debug sheet's switch off: nothing is sent.
        TelemetryDebugPreferences.setClientToggleState(context, TelemetryToggleState.OFF)
        PLYManager.configurationManager.cancel()
        PLYSessionManager.sdkStarted = false
        startAndBackground()
        // An absence cannot be awaited: two seconds without any export is taken as nothing being
        // sent.
        Thread.sleep(2_000)
        assertEquals(emptyList<StandInBackend.Export>(), backend.exports())
    }
}
