package io.fenteno.telemetry.otlp

import Uc.H_2
import Uc.w_2

import bf.F_2
import bf.G_2
import bf.j_2
import bf.k_2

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
     * @return a [F_2] ready to be serialized as the OTLP request body.
     */
    public fun envelope(
        signal: TelemetrySignal,
        resource: F_2,
        scope: F_2,
        fragments: List<j_2>,
    ): F_2 {
        // All signals share the same shape but use different names at each nesting
        // level. Picking the right triple upfront keeps the builder generic over them.
        val names =
            when (signal) {
                TelemetrySignal.TRACES -> w_2("resourceSpans", "scopeSpans", "spans")
                TelemetrySignal.LOGS -> w_2("resourceLogs", "scopeLogs", "logRecords")
                TelemetrySignal.METRICS -> w_2("resourceMetrics", "scopeMetrics", "metrics")
            }
        // Unpacking the triple once keeps the nested builder below identical for traces, logs and
        // metrics.
        val resourcesName: String = names.a()
        val scopesName: String = names.b()
        val recordsName: String = names.c()
        return G_2().apply {
            // Exactly one resource entry containing exactly one scope entry is always produced;
            // all fragments land in that single records array.
            k_2.g(this, resourcesName) { resourcesArray ->
                k_2.c(resourcesArray) { resourceObject ->
                    resourceObject.b("resource", resource)
                    k_2.g(resourceObject, scopesName) { scopesArray ->
                        k_2.c(scopesArray) { scopeObject ->
                            scopeObject.b("scope", scope)
                            k_2.g(scopeObject, recordsName) { recordsArray ->
                                fragments.forEach { recordsArray.a(it) }
                                H_2.a
                            }
                            // The schema URL is written after the records array, so it follows the
                            // records in the scope object's field order.
                            k_2.f(scopeObject, "schemaUrl", "https://opentelemetry.io/schemas/1.42.0")
                            H_2.a
                        }
                        H_2.a
                    }
                    // The resource entry repeats the same schema URL as its scope entry; changing
                    // one without the other would make them disagree.
                    k_2.f(resourceObject, "schemaUrl", "https://opentelemetry.io/schemas/1.42.0")
                    H_2.a
                }
                H_2.a
            }
        }.a()
    }
}
