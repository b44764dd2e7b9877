package io.fenteno.telemetry.crash

/**
 * The result of processing a raw ANR thread dump through [AnrRecordProcessor].
 *
 * @property attribution How the ANR was attributed to the Fenteno SDK.
 * @property faultingFrame The `cls#mth` label of the leaf-most non-framework frame, or `null`
 *   when [attribution] is not [AnrAttribution.FaultingFrame].
 * @property description The reason/description string from the ANR exit record.
 * @property stacktraceJson The compact `ply.callstack.v1` envelope as a JSON string
 *   (only the main thread, leaf-first).
 */
data class AnrProcessedRecord(
    val attribution: AnrAttribution,
    val faultingFrame: String?,
    val description: String,
    val stacktraceJson: String
)
