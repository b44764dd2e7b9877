package io.fenteno.telemetry

import kotlin.math.floor

internal object OtlpTime {
    // Converts an epoch *milliseconds* timestamp to OTLP unix *nanoseconds*.
    // Uses a floating-point input so fractional milliseconds are kept; an
    // integer-millisecond long is converted through the same path. Splits into
    // whole seconds plus a fractional-second term rather than a single
    // `ms * 1_000_000` multiply.
    fun unixNanoFromEpochMillis(epochMillis: Double): Long {
        // floor rounds toward negative infinity, so pre-epoch values keep a non-negative
        // remainder: -1.5 ms gives secs -1 and remainder 998500000 ns.
        val secs = floor(epochMillis / 1_000.0).toLong()
        val remainingNanos = Math.round((epochMillis - secs * 1_000.0) * 1_000_000.0)
        return secs * 1_000_000_000L + remainingNanos
    }

    /**
     * Longs beyond 2^53 lose precision in the Double conversion.
     */
    fun unixNanoFromEpochMillis(epochMillis: Long): Long =
        unixNanoFromEpochMillis(epochMillis.toDouble())
}
