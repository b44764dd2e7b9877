/*
 * Turns backend trace correlation found in HTTP response headers into OTLP attributes. read tries
 * four sources in turn and keeps the first non-null result, or an empty list; each hit goes
 * through correlation, which adds only the IDs present plus a trace_source naming its origin.
 */
package io.fenteno.telemetry

import io.fenteno.telemetry.otlp.AnyValue.StringValue
import io.fenteno.telemetry.otlp.KeyValue
import okhttp3.Headers

/**
 * Reads backend trace correlation from response headers.
 */
internal object TraceResponseReader {

    /**
     * Matches version-traceid-parentid-flags: group 1 is the 32-hex trace ID and group 2 the
     * 16-hex span ID; version and flags are checked only for shape.
     */
    private val TRACEPARENT_SHAPED = Regex(
        "^[0-9a-fA-F]{2}-([0-9a-fA-F]{32})-([0-9a-fA-F]{16})-[0-9a-fA-F]{2}$",
    )
    /**
     * Accepts 1 to 64 hex digits in either case; matching values are kept as given, not
     * lowercased.
     */
    private val HEX_ID = Regex("^[0-9a-fA-F]{1,64}$")

    private fun correlation(
        traceId: String? = null,
        spanId: String? = null,
        requestId: String? = null,
        source: String,
    ): List<KeyValue> = buildList {
        traceId?.let { add(KeyValue("fenteno.backend.trace_id", StringValue(it))) }
        spanId?.let { add(KeyValue("fenteno.backend.span_id", StringValue(it))) }
        requestId?.let { add(KeyValue("fenteno.backend.request_id", StringValue(it))) }
        add(KeyValue("fenteno.backend.trace_source", StringValue(source)))
    }

    private fun opaqueId(headers: Headers): List<KeyValue>? {
        // The first non-empty header in this order wins, and its name becomes the trace_source.
        val candidates = listOf("x-request-id", "x-trace-id", "x-correlation-id")
        for (name in candidates) {
            val value = headers[name]
            if (!value.isNullOrEmpty()) return correlation(requestId = sanitizedOpaque(value), source = name)
        }
        return null
    }

    private fun sanitizedOpaque(value: String): String =
        TelemetryLogSanitizer.sanitize(value.take(256))

    private fun serverTiming(headers: Headers): List<KeyValue>? {
        val entries = headers.values("Server-Timing")
            .flatMap { header -> header.split(",") }
            .map { entry -> entry.trim() }
        // Example: a header cache;dur=2, traceparent;desc="00-<32 hex>-<16 hex>-01" splits into
        // two entries, and the second is picked by its name before the first semicolon.
        val traceparent = entries.firstOrNull { entry ->
            entry.substringBefore(";").trim().equals("traceparent", ignoreCase = true)
        } ?: return null
        val desc = Regex("desc=\"([^\"]*)\"").find(traceparent) ?: return null
        val m = TRACEPARENT_SHAPED.find(desc.groupValues[1]) ?: return null
        return correlation(
            traceId = m.groupValues[1].lowercase(),
            spanId = m.groupValues[2].lowercase(),
            source = "server-timing",
        )
    }

    private fun traceresponse(headers: Headers): List<KeyValue>? {
        val m = headers["traceresponse"]?.let { TRACEPARENT_SHAPED.find(it) } ?: return null
        return correlation(
            traceId = m.groupValues[1].lowercase(),
            spanId = m.groupValues[2].lowercase(),
            source = "traceresponse",
        )
    }

    private fun vendorApm(headers: Headers): List<KeyValue>? {
        // Datadog headers take precedence over AWS and B3; a malformed x-datadog-trace-id returns
        // null from vendorApm without trying the later headers, so read falls through to opaque
        // IDs.
        headers["x-datadog-trace-id"]?.let { traceId ->
            if (!HEX_ID.matches(traceId)) return null
            // A malformed parent ID is dropped while the trace ID is still reported.
            val parentId = headers["x-datadog-parent-id"]?.takeIf { HEX_ID.matches(it) }
            return correlation(traceId = traceId, spanId = parentId, source = "x-datadog-trace-id")
        }
        headers["x-amzn-trace-id"]?.let {
            return correlation(requestId = sanitizedOpaque(it), source = "x-amzn-trace-id")
        }
        headers["x-b3-traceid"]?.let { traceId ->
            if (!HEX_ID.matches(traceId)) return null
            val spanId = headers["x-b3-spanid"]?.takeIf { HEX_ID.matches(it) }
            return correlation(traceId = traceId, spanId = spanId, source = "x-b3-traceid")
        }
        return null
    }

    /** Order: traceresponse, Server-Timing, vendor APM headers, then opaque request IDs. */
    fun read(headers: Headers?): List<KeyValue> {
        if (headers == null) return emptyList()
        return traceresponse(headers)
            ?: serverTiming(headers)
            ?: vendorApm(headers)
            ?: opaqueId(headers)
            ?: emptyList()
    }
}
