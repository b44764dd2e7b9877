package io.fenteno.telemetry.crash

/**
 * A single parsed stack frame extracted from an ANR thread dump.
 */
data class AnrFrame(
    val cls: String,
    val mth: String,
    val file: String?,
    val line: Int?
)
