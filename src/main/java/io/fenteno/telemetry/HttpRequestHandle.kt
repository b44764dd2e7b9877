/*
 * Carries one HTTP request's trace and span identity, sampling flag, method, path, start times and
 * captured thread context.
 */
package io.fenteno.telemetry

class HttpRequestHandle internal constructor(
    val traceId: String,
    val spanId: String,
    internal val parentSpanId: String?,
    val sampled: Boolean,
    internal val method: String,
    internal val apiPath: String,
    internal val startElapsedMillis: Long,
    internal val startTimeUnixNano: Long,
    internal val threadContext: TelemetryThreadContext,
)
