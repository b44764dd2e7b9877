package io.fenteno.telemetry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.buildJsonObject
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.io.path.createTempDirectory

@RunWith(RobolectricTestRunner::class)
class TelemetryBatcherTest {
    private fun TelemetryQueue.awaitEmpty(signal: TelemetrySignal) {
        val deadline = System.currentTimeMillis() + 5_000
        while (synchronized(this) { peek(signal, 10) }.isNotEmpty()) {
            check(System.currentTimeMillis() < deadline) { "queue still holds $signal" }
            Thread.sleep(20)
        }
    }

    @Test
    fun exportsToTheCollectorHonouringRetryAfterAndDroppingOnFatal() {
        CollectorStub(listOf(503 to "1", 200 to null, 400 to null)).use { collector ->
            val dir = createTempDirectory().toFile()
            val queue = TelemetryQueue({ dir }, System::currentTimeMillis, { true })
            val batcher = TelemetryBatcher(
                queue, TelemetryExporter(OkHttpClient()), collector.endpoint, mapOf("X-Tenant" to "t1"), "key-1",
                buildJsonObject { }, buildJsonObject { }, CoroutineScope(SupervisorJob()), Dispatchers.IO,
            )
            assertTrue(batcher.enqueue(TelemetrySignal.TRACES, """{"name":"span-1"}"""))
            batcher.start()
            batcher.flush("test")

            val refused = collector.requests.poll(5, SECONDS)!!
            val accepted = collector.requests.poll(5, SECONDS)!!
            assertEquals("/v1/traces", refused.path)
            assertEquals("key-1", refused.authorization)
            assertTrue(refused.body, refused.body.contains("\"resourceSpans\"") && refused.body.contains("\"name\":\"span-1\""))
            assertEquals(refused.body, accepted.body)
            assertTrue("Retry-After: 1 was not honoured", accepted.atMillis - refused.atMillis in 900..4_000)
            queue.awaitEmpty(TelemetrySignal.TRACES)

            // A fatal status drops the batch instead of retrying it.
            batcher.enqueue(TelemetrySignal.LOGS, """{"body":{"stringValue":"x"}}""", SignalFamily.CRASH)
            batcher.flush("test")
            assertEquals("/v1/logs", collector.requests.poll(5, SECONDS)!!.path)
            queue.awaitEmpty(TelemetrySignal.LOGS)
            batcher.flush("test")
            assertNull(collector.requests.poll(300, MILLISECONDS))
            batcher.stop()
        }
    }
}
