/*
 * Shape of one queue.jsonl line; a line without a family field decodes as TRACING.
 */
package io.fenteno.telemetry

import kotlinx.serialization.Serializable

@Serializable
internal data class TelemetryQueueLine(
    val signal: String,
    val payload: String,
    val timestampMillis: Long,
    val family: String = SignalFamily.TRACING.wireName,
)
