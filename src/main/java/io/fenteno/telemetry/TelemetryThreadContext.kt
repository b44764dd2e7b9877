/*
 * Captures the calling thread's id and name and turns them into OTLP attributes. capture() reads
 * Thread.currentThread() when called, so it must run on the thread being described; toAttributes
 * emits thread.id as an integer and thread.name after sanitizing it against the given sensitive
 * values.
 */
package io.fenteno.telemetry

import io.fenteno.telemetry.otlp.AnyValue.IntValue
import io.fenteno.telemetry.otlp.AnyValue.StringValue
import io.fenteno.telemetry.otlp.KeyValue

internal data class TelemetryThreadContext(
    val threadId: Long,
    val threadName: String,
) {
    fun toAttributes(sensitiveValues: List<String>): List<KeyValue> = listOf(
        KeyValue("thread.id", IntValue(threadId)),
        KeyValue(
            "thread.name",
            StringValue(TelemetryLogSanitizer.sanitize(threadName, sensitiveValues = sensitiveValues)),
        ),
    )

    companion object {
        fun capture(): TelemetryThreadContext {
            val thread = Thread.currentThread()
            return TelemetryThreadContext(threadId = thread.id, threadName = thread.name)
        }
    }
}
