package io.fenteno.telemetry.crash

/**
 * Crash record after attribution has been applied.
 */
internal data class JvmCrashProcessedRecord(
    val attribution: AnrAttribution,
    val faultingFrame: String?,
    val exceptionType: String,
    val message: String,
    val stacktraceJson: String,
    private val truncated: Boolean,
)
