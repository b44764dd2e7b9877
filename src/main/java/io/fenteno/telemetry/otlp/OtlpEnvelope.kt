package io.fenteno.telemetry.otlp

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import io.fenteno.telemetry.TelemetrySignal

/**
 * Builds OTLP JSON request bodies for each telemetry signal.
 */
public object OtlpEnvelope {
    /**
     * Wraps the given [fragments] in a full OTLP/HTTP+JSON envelope for [signal].
     *
     * The payload is nested as `resourceLogs` (or `resourceSpans` / `resourceMetrics`) →
     * `scopeLogs` (or `scopeSpans` / `scopeMetrics`) → `logRecords` (or `spans` / `metrics`).
     * Each resource entry and each scope entry carries a `schemaUrl`, set to
     * `https://opentelemetry.io/schemas/1.42.0`.
     *
     * @param signal target OTLP signal.
     * @param resource resource descriptor attached to the envelope.
     * @param scope instrumentation scope attached to the envelope.
     * @param fragments pre-rendered log records, spans or metrics to embed.
     * @return a [JsonObject] ready to be serialized as the OTLP request body.
     */
    public fun envelope(
        signal: TelemetrySignal,
        resource: JsonObject,
        scope: JsonObject,
        fragments: List<JsonElement>,
    ): JsonObject {
        // All signals share the same shape but use different names at each nesting
        // level. Picking the right triple upfront keeps the builder generic over them.
        val names =
            when (signal) {
                TelemetrySignal.TRACES -> Triple("resourceSpans", "scopeSpans", "spans")
                TelemetrySignal.LOGS -> Triple("resourceLogs", "scopeLogs", "logRecords")
                TelemetrySignal.METRICS -> Triple("resourceMetrics", "scopeMetrics", "metrics")
            }
        // Unpacking the triple once keeps the nested builder below identical for traces, logs and
        // metrics.
        val resourcesName: String = names.first
        val scopesName: String = names.second
        val recordsName: String = names.third
        return buildJsonObject {
            // Exactly one resource entry containing exactly one scope entry is always produced;
            // all fragments land in that single records array.
            putJsonArray(resourcesName) {
                addJsonObject {
                    put("resource", resource)
                    putJsonArray(scopesName) {
                        addJsonObject {
                            put("scope", scope)
                            putJsonArray(recordsName) {
                                fragments.forEach { add(it) }
                            }
                            // The schema URL is written after the records array, so it follows the
                            // records in the scope object's field order.
                            put("schemaUrl", "https://opentelemetry.io/schemas/1.42.0")
                        }
                    }
                    // The resource entry repeats the same schema URL as its scope entry; changing
                    // one without the other would make them disagree.
                    put("schemaUrl", "https://opentelemetry.io/schemas/1.42.0")
                }
            }
        }
    }
}
