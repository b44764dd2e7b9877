/*
 * Converts a span into an OTLP JSON object. Attribute lists and the status turn themselves into
 * JSON, and each event must already be a JSON object.
 */
package io.fenteno.telemetry.otlp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * OTLP Span node with span-scoped `events`.
 */
internal data class Span(
    val traceId: String,
    val spanId: String,
    val parentSpanId: String? = null,
    val name: String,
    val kind: SpanKind,
    val startTimeUnixNano: Long,
    val endTimeUnixNano: Long,
    val attributes: List<KeyValue> = emptyList(),
    val events: List<Any> = emptyList(),
    val status: SpanStatus = SpanStatus.Unset,
) {
    fun toJson(): JsonObject {
        return buildJsonObject {
            put("traceId", traceId); put("spanId", spanId)
            // The parentSpanId key is left out, not written as null, when the span has no parent.
            parentSpanId?.let { put("parentSpanId", it) }
            put("name", name); put("kind", kind.code)
            // The 64-bit nanosecond times are written as decimal strings, so JSON readers that
            // parse numbers as doubles keep full precision.
            put("startTimeUnixNano", startTimeUnixNano.toString()); put("endTimeUnixNano", endTimeUnixNano.toString())
            put("attributes", attributes.toJsonArray())
            // The dropped counts are always zero, and links is always an empty array.
            put("droppedAttributesCount", 0)
            // Any event that is not a JsonObject throws ClassCastException here.
            putJsonArray("events") { events.forEach { event -> add(event as JsonObject) } }
            put("droppedEventsCount", 0)
            putJsonArray("links") { }
            put("droppedLinksCount", 0)
            put("status", status.toJson())
        }
    }
}
