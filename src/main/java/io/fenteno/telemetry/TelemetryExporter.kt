package io.fenteno.telemetry

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException

/**
 * The export seam: posts OTLP JSON over HTTP through the given OkHttp client to
 * `<endpoint>/v1/<traces|logs|metrics>`. Failures are reported as a [TelemetryExportOutcome],
 * never thrown.
 */
internal class TelemetryExporter(private val client: OkHttpClient) {

    // Signal paths are always appended to a `/v1`-normalized base: trailing slashes are dropped
    // and an endpoint already ending in `/v1` does not get the segment twice.
    private fun normalizedUrl(endpoint: String, signal: TelemetrySignal): String {
        val trimmed = endpoint.trimEnd('/')
        val normalized = if (trimmed.endsWith("/v1")) trimmed.removeSuffix("/v1") else trimmed
        return "$normalized/v1/${signal.wireName}"
    }

    /**
     * The response body is read only for 2xx responses; for other codes only the status and
     * headers are used.
     */
    private fun outcomeFor(response: Response, signal: TelemetrySignal): TelemetryExportOutcome {
        return when (response.code) {
            in 200..299 -> TelemetryExportOutcome.Success(rejectedCount(response.body?.string(), signal))
            429, 502, 503, 504 -> TelemetryExportOutcome.Retryable(
                retryAfterSeconds(response.header("Retry-After")),
            )
            else -> TelemetryExportOutcome.Fatal(response.code)
        }
    }

    /**
     * Reads the OTLP partial-success count from a 2xx body. The rejected field is
     * signal-specific (https://opentelemetry.io/docs/specs/otlp/ section "Partial Success"):
     * spans → `rejectedSpans`, logs → `rejectedLogRecords`, metrics → `rejectedDataPoints`.
     * A missing or null `partialSuccess`, a missing field, and an absent, blank or unparseable
     * body all count as `0`.
     */
    private fun rejectedCount(body: String?, signal: TelemetrySignal): Long {
        // An empty 2xx body is the normal full-success reply, so it counts as zero rejected items.
        if (body.isNullOrBlank()) return 0
        // A body that is not a JSON object makes jsonObject throw, and runCatching turns that into
        // 0.
        return runCatching {
            val partial = TelemetryJson.json
                .parseToJsonElement(body)
                .jsonObject["partialSuccess"] ?: return@runCatching 0L
            if (partial is JsonNull) return@runCatching 0L
            val field = when (signal) {
                TelemetrySignal.TRACES -> "rejectedSpans"
                TelemetrySignal.LOGS -> "rejectedLogRecords"
                TelemetrySignal.METRICS -> "rejectedDataPoints"
            }
            // Counts can arrive either as JSON numbers or as strings, e.g. "5"; both forms yield
            // 5.
            partial.jsonObject[field]?.takeIf { it !is JsonNull }
                ?.jsonPrimitive
                ?.let { it.longOrNull ?: it.content.toLongOrNull() }
                ?: 0L
        }.getOrDefault(0L)
    }

    /**
     * Only the delta-seconds form is parsed; an HTTP-date or negative text becomes null.
     */
    private fun retryAfterSeconds(headerValue: String?): Long? = headerValue?.toLongOrNull()

    fun export(
        endpoint: String,
        signal: TelemetrySignal,
        headers: Map<String, String>,
        otelKey: String?,
        bodyJson: String,
    ): TelemetryExportOutcome {
        // Request.Builder throws IllegalArgumentException on a bad URL or header, so building
        // happens before any network call.
        val request = try {
            Request.Builder()
                .url(normalizedUrl(endpoint, signal))
                .apply { headers.forEach { addHeader(it.key, it.value) } }
                .addHeader("Content-Type", "application/json")
                .apply { otelKey?.let { addHeader("Authorization", it) } }
                // content-type application/json, uncompressed body
                .post(bodyJson.toRequestBody(null))
                .build()
        } catch (e: IllegalArgumentException) {
            // An invalid header name/value or an unparseable endpoint makes the request
            // unbuildable: treat the batch as un-exportable.
            return TelemetryExportOutcome.Fatal(null)
        }
        return try {
            // use closes the response so that the connection is released even when reading the
            // body throws.
            client.newCall(request).execute().use { response -> outcomeFor(response, signal) }
        } catch (e: IOException) {
            // Network failure (no connectivity, DNS, timeout, TLS error): reported as retryable.
            TelemetryExportOutcome.Retryable(retryAfterSeconds = null)
        }
    }
}
