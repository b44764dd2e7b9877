/*
 * Exercises TelemetryQueue's on-disk buffering. enqueue reports when the flush trigger is crossed,
 * and the total size stays capped by dropping the oldest items. peek leaves out items of a family
 * the filter refuses, and items survive into new queue instances until they are a day old. Each
 * queue() call builds a new queue over the same directory and the test's clock, so a fresh
 * instance reads what the previous one wrote.
 */
package io.fenteno.telemetry

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.io.path.createTempDirectory

@RunWith(RobolectricTestRunner::class)
class TelemetryQueueTest {
    private val dir = createTempDirectory().toFile()
    private var now = 1_700_000_000_000L

    /**
     * The filter lambda allows only the TRACING family.
     */
    private fun queue() = TelemetryQueue({ dir }, { now }, { it == SignalFamily.TRACING })
    private fun payload(n: Int) = """{"n":$n,"pad":"${"x".repeat(40_000)}"}"""

    @Test
    fun flushTriggerAndSizeCap() {
        // Three lines of about 53 KB stay under 200,000 bytes; the fourth brings the total to
        // about 212,000 and returns true.
        val queue = queue()
        // ~53 KB per Base64 line: the fourth crosses the 200,000-byte trigger.
        assertEquals(listOf(false, false, false, true), (1..4).map { queue.enqueue(TelemetrySignal.TRACES, payload(it), SignalFamily.TRACING) })
        assertTrue(queue.lastAppendReachedDisk)
        (5..12).forEach { queue.enqueue(TelemetrySignal.TRACES, payload(it), SignalFamily.TRACING) }
        // Twelve lines would be about 640 KB, so the oldest are dropped: nine lines (n=4 to n=12,
        // about 477 KB) fit under 512,000, while ten would not.
        assertTrue(queue.sizeBytes <= 512_000)
        val kept = queue.peek(TelemetrySignal.TRACES, 100)
        // The oldest went first; the newest are kept.
        assertTrue(kept.first().payloadJson.startsWith("""{"n":4,""") && kept.last().payloadJson.startsWith("""{"n":12,"""))
        // Crash-family items are held back while that family is not allowed.
        queue.enqueue(TelemetrySignal.LOGS, "{}", SignalFamily.CRASH)
        // CRASH is refused by the filter, so the LOGS item is written but peek returns nothing.
        assertTrue(queue.peek(TelemetrySignal.LOGS, 10).isEmpty())
    }

    @Test
    fun itemsSurviveARestartUntilTheyAreADayOld() {
        queue().enqueue(TelemetrySignal.LOGS, """{"old":1}""", SignalFamily.TRACING)
        now += 3_600_000L
        queue().enqueue(TelemetrySignal.LOGS, """{"young":1}""", SignalFamily.TRACING)
        assertEquals(2, queue().peek(TelemetrySignal.LOGS, 10).size)
        // The old item is now 24 h plus 1 ms old, past the limit, while the young one is 23 h old.
        now += 23 * 3_600_000L + 1
        assertEquals(listOf("""{"young":1}"""), queue().peek(TelemetrySignal.LOGS, 10).map { it.payloadJson })
        // The expired line was also rewritten out of the file.
        assertFalse(dir.resolve("queue.jsonl").readText().contains("\"timestampMillis\":1700000000000,"))
    }
}
