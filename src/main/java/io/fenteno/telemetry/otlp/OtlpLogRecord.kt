package io.fenteno.telemetry.otlp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A single OTLP log record.
 *
 * @property timeUnixNano event time in nanoseconds since Unix epoch.
 * @property observedTimeUnixNano collection time in nanoseconds since Unix epoch.
 * @property severity severity level of the log.
 * @property body log message body.
 * @property attributes additional attributes attached to this log record.
 * @property traceId trace identifier for trace correlation, or null.
 * @property spanId span identifier for span correlation, or null.
 * @property eventName OTLP `eventName` field, or null.
 */
public data class OtlpLogRecord(
    private val timeUnixNano: Long,
    private val observedTimeUnixNano: Long,
    private val severity: LogSeverity,
    private val body: String,
    private val attributes: List<KeyValue> = emptyList(),
    private val traceId: String? = null,
    private val spanId: String? = null,
    private val eventName: String? = null,
) {
    /**
     * Serializes to the OTLP proto3 JSON representation of a LogRecord.
     *
     * Timestamps are rendered as JSON strings.
     * `droppedAttributesCount` is always emitted as 0.
     *
     * @return a [JsonObject] with all populated LogRecord fields.
     */
    public fun toJson(): JsonObject =
        buildJsonObject {
            // OTLP proto3 JSON encodes 64-bit integers as strings, so nanosecond timestamps such
            // as 1700000000000000000 are emitted quoted.
            put("timeUnixNano", timeUnixNano.toString())
            put("observedTimeUnixNano", observedTimeUnixNano.toString())
            // The numeric severity comes from the enum, e.g. Warn gives 13; severityText is
            // written beside it.
            put("severityNumber", severity.number)
            put("severityText", severity.text)
            put("body", AnyValue.StringValue(body).toJson())
            // Attributes are always present, as an empty array when none were given.
            put("attributes", attributes.toJsonArray())
            put("droppedAttributesCount", 0)

            // Null correlation fields are omitted entirely rather than written as JSON null or
            // empty strings.
            if (traceId != null) {
                put("traceId", traceId)
            }
            if (spanId != null) {
                put("spanId", spanId)
            }
            if (eventName != null) {
                put("eventName", eventName)
            }
        }
}
