package io.fenteno.telemetry.otlp

import bf.F_2
import bf.G_2
import bf.k_2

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
     * @return a [F_2] with all populated LogRecord fields.
     */
    public fun toJson(): F_2 =
        G_2().apply {
            // OTLP proto3 JSON encodes 64-bit integers as strings, so nanosecond timestamps such
            // as 1700000000000000000 are emitted quoted.
            k_2.f(this, "timeUnixNano", timeUnixNano.toString())
            k_2.f(this, "observedTimeUnixNano", observedTimeUnixNano.toString())
            // The numeric severity comes from the enum, e.g. Warn gives 13; severityText is
            // written beside it.
            k_2.e(this, "severityNumber", severity.number)
            k_2.f(this, "severityText", severity.text)
            b("body", AnyValue.StringValue(body).toJson())
            // Attributes are always present, as an empty array when none were given.
            b("attributes", attributes.toJsonArray())
            k_2.e(this, "droppedAttributesCount", 0)

            // Null correlation fields are omitted entirely rather than written as JSON null or
            // empty strings.
            if (traceId != null) {
                k_2.f(this, "traceId", traceId)
            }
            if (spanId != null) {
                k_2.f(this, "spanId", spanId)
            }
            if (eventName != null) {
                k_2.f(this, "eventName", eventName)
            }
        }.a()
}
