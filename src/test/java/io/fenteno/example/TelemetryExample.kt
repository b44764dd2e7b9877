package io.fenteno.example

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.Lifecycle.Event.ON_PAUSE
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import io.fenteno.ext.Fenteno
import io.fenteno.providers.InitializerProvider
import io.fenteno.stubs.backend.StandInBackend
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicBoolean

/**
 * README example of telemetry: starts the SDK with the stand-in's `telemetry-key`, whose configuration turns
 * telemetry on and names the stand-in as OTLP collector, sends the app to the background (which flushes
 * telemetry) and prints what the collector received: the resource, the spans, the logs and the metrics.
 * Run with `mvn -B test -Dtest=TelemetryExample`.
 */
@RunWith(RobolectricTestRunner::class)
class TelemetryExample {
    @Test
    fun run() {
        StandInBackend.start().use { backend ->
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            Robolectric.setupContentProvider(InitializerProvider::class.java)
            Robolectric.buildActivity(Activity::class.java).setup()
            val started = AtomicBoolean()
            Fenteno {
                context(RuntimeEnvironment.getApplication())
                apiKey("telemetry-key")
                proxy(backend.url())
                onInitialized { started.set(true) }
            }
            // onInitialized sets the flag whether the start succeeded or not; idling the looper
            // runs the SDK's posted main-thread work.
            while (!started.get()) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            // Casting to LifecycleRegistry lets the test send process events itself, ON_PAUSE
            // before ON_STOP as Android orders them.
            val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
            listOf(ON_PAUSE, ON_STOP).forEach(process::handleLifecycleEvent)
            Thread.sleep(3_000)

            fun JsonElement.list(key: String) = jsonObject[key]!!.jsonArray.map { it.jsonObject }
            fun JsonObject.text(key: String) = get(key)!!.jsonPrimitive.content
            // Maps each signal to OTLP's key suffix and leaf array; e.g. "logs" reads
            // resourceLogs, then scopeLogs, then logRecords.
            val levels = mapOf("traces" to ("Spans" to "spans"), "logs" to ("Logs" to "logRecords"), "metrics" to ("Metrics" to "metrics"))
            backend.exports().forEachIndexed { i, export ->
                val (level, leaf) = levels.getValue(export.signal)
                // single() fails unless an export holds exactly one resource entry.
                val resource = Json.parseToJsonElement(export.body).list("resource$level").single()
                // Each attribute value is an AnyValue object with one entry such as stringValue,
                // whose content is printed.
                if (i == 0) println("resource: " + resource["resource"]!!.list("attributes").joinToString { "${it.text("key")}=${it["value"]!!.jsonObject.values.single().jsonPrimitive.content}" })
                println("POST /v1/${export.signal} -> ${export.status}, Authorization: ${export.authorization}")
                resource.list("scope$level").flatMap { it.list(leaf) }.forEach {
                    // Log records show their string body; spans and metrics show their name.
                    println("    " + if (export.signal == "logs") it["body"]!!.jsonObject.text("stringValue") else it.text("name"))
                }
            }
        }
    }
}
