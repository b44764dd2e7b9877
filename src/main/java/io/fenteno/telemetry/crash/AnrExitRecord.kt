package io.fenteno.telemetry.crash

/**
 * Plain representation of an `ApplicationExitInfo` ANR entry.
 * `traceProvider` is lazy so the trace is only read for records that survive the
 * cheap filters (reason, dedup).
 */

data class AnrExitRecord(
    val reason: Int,
    val timestampMillis: Long,
    val pid: Int,
    val description: String?,
    val traceProvider: () -> String?
)
