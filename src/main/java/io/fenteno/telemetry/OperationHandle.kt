package io.fenteno.telemetry

// Handle for an in-flight operation: its span identity, start times, and a
// snapshot of the thread context active when the operation was started.
class OperationHandle internal constructor(
    internal val spanId: String,
    internal val traceId: String,
    internal val parentSpanId: String?,
    internal val name: String,
    internal val startElapsedMillis: Long,
    internal val startTimeUnixNano: Long,
    internal val sampled: Boolean,
    internal val threadContext: TelemetryThreadContext,
)
