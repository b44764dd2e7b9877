package io.fenteno.telemetry

/**
 * Accepts when the low 56 bits (last 14 hex digits) of the trace ID are below ratio * 2^56.
 */
internal object TraceIdRatioSampler {
    fun isSampled(traceId: String, rate: Double): Boolean {
        if (rate >= 1.0) return true
        if (rate <= 0.0 || rate.isNaN() || rate.isInfinite()) return false
        // A trace ID that is too short or not hex yields null and is treated as unsampled. For
        // example, rate 0.5 accepts low bits below 2^55.
        val lowBits = traceId.takeLast(14).toULongOrNull(16) ?: return false
        return lowBits.toDouble() < rate * (1L shl 56).toDouble()
    }
}
