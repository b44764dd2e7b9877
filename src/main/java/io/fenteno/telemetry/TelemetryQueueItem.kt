package io.fenteno.telemetry

/**
 * Batch item returned by peek; pass its id back to remove.
 */
internal data class TelemetryQueueItem(
    val id: Long,
    val signal: TelemetrySignal,
    val payloadJson: String,
)
