package io.fenteno.telemetry

import io.fenteno.telemetry.otlp.LogSeverity
import java.net.URI

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject

/**
 * The account's operational telemetry configuration, decoded from the
 * `telemetry` JSON object.
 *
 *  - [endpoint] is `null` unless it is an `https://` URL, or an `http://` URL
 *    pointing at a local-development host.
 *  - [headers] is the header map to forward. Names in the SDK-side denylist
 *    (`Host` / `Content-Length` / `Content-Type` / `Content-Encoding` /
 *    `Transfer-Encoding` / `Connection` / `Keep-Alive` / `Upgrade` / `Te` /
 *    `Trailer` / `Proxy-Authenticate` / `Proxy-Authorization` / `Cookie` /
 *    `Set-Cookie`) and invalid names or values are dropped.
 *  - [tracesSampleRate] is clamped into `[0.0, 1.0]`. `null` means "use the
 *    per-context default" (see [resolvedTracesSampleRate]).
 *  - [logsMinSeverity] is the OTLP `SeverityNumber` threshold derived from the
 *    `logs_min_severity` keyword (default `WARN`, i.e. 13).
 *  - [otelKey] is nullable and dropped when it is not a valid header value.
 *  - [crashReporting] is the `crash_reporting` flag, `false` when absent.
 *  - [tracing] / [crashDetection] are the per-family allow-lists keyed by
 *    environment context.
 */
internal data class TelemetryConfiguration(
    val mode: TelemetryMode = TelemetryMode.UNSET,
    val endpoint: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val tracesSampleRate: Double? = null,
    val logsMinSeverity: Int = LogSeverity.Warn.number,
    val otelKey: String? = null,
    val crashReporting: Boolean = false,
    /**
     * Per-environment allow-lists (`tracing` / `crash_detection`), parsed as
     * open `{<context>: bool}` maps so an unknown context is dropped, not
     * fatal. Defaults to [TelemetryFamilyMatrix.EMPTY] when absent.
     */
    val tracing: TelemetryFamilyMatrix = TelemetryFamilyMatrix.EMPTY,
    val crashDetection: TelemetryFamilyMatrix = TelemetryFamilyMatrix.EMPTY,
) {
    /** Whether this configuration permits OTLP egress at all. */
    val isExportable: Boolean
        get() = mode != TelemetryMode.DISABLED && endpoint != null

    /**
     * The traces sample rate that applies for [context], resolving a `null`
     * wire value to the per-context default (`1.0` on `development`/
     * `preproduction`, `0.01` on `production`).
     */
    fun resolvedTracesSampleRate(context: TelemetryContext): Double {
        // A wire value is already finite and clamped by from, so it wins over any per-context
        // default.
        tracesSampleRate?.let { return it }
        // The when is exhaustive over the enum, so adding a context forces a default to be chosen
        // here.
        return when (context) {
            TelemetryContext.development,
            TelemetryContext.preproduction,
            -> 1.0
            // Example: production with no wire rate samples 1 trace in 100.
            TelemetryContext.production -> 0.01
        }
    }

    companion object {
        /**
         * Compared against the lowercased URI host; IPv6 loopback keeps its brackets because
         * URI.host returns them that way.
         */
        private val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "[::1]")

        /** OTLP `SeverityNumber` values for each keyword. */
        internal val SEVERITIES = mapOf(
            "trace" to 1,
            "debug" to 5,
            "info" to 9,
            "warn" to 13,
            "error" to 17,
            "fatal" to 21,
        )

        /** Lowercased header names the SDK never forwards. */
        internal val HEADER_DENYLIST = setOf(
            "host",
            "content-length",
            "content-type",
            "content-encoding",
            "transfer-encoding",
            "connection",
            "keep-alive",
            "upgrade",
            "te",
            "trailer",
            "proxy-authenticate",
            "proxy-authorization",
            "cookie",
            "set-cookie",
        )

        /**
         * A non-object element makes jsonObject throw; that is turned into null so the caller
         * falls back to defaults instead of failing the whole decode.
         */
        private fun asObject(element: JsonElement?): JsonObject? {
            if (element == null || element is JsonNull) return null
            return try {
                element.jsonObject
            } catch (_: Throwable) {
                null
            }
        }

        private fun JsonObject.boolField(key: String): Boolean? {
            val primitive = this[key] as? JsonPrimitive ?: return null
            // A quoted "true" is rejected, so only a real JSON boolean is accepted.
            if (primitive.isString) return null
            return primitive.booleanOrNull
        }

        private fun JsonObject.doubleField(key: String): Double? {
            val primitive = this[key] as? JsonPrimitive ?: return null
            // A quoted number such as "0.5" is rejected, so only a real JSON number is read.
            if (primitive.isString) return null
            return primitive.doubleOrNull
        }

        private fun JsonObject.headersField(key: String): Map<String, String> {
            val raw = (this[key] as? JsonObject) ?: return emptyMap()
            val result = mutableMapOf<String, String>()
            // Entries are checked in order: denylist, then name validity, then value type and
            // validity. Any failure drops just that header.
            for ((rawKey, rawValue) in raw) {
                // Lowercased only for the denylist check; the original header
                // casing is kept in the result.
                if (rawKey.trim().lowercase() in HEADER_DENYLIST) continue
                // The denylist check trims the name but this check does not, so a name with
                // surrounding spaces passes the denylist and is then dropped here.
                if (!isValidHeaderName(rawKey)) continue
                val primitive = rawValue as? JsonPrimitive ?: continue
                // Numbers, booleans and JSON null are dropped; only string values are forwarded.
                if (primitive.isString) {
                    val value = primitive.content
                    if (!isValidHeaderValue(value)) continue
                    result[rawKey] = value
                }
            }
            return result
        }

        /**
         * Decodes one per-family environment matrix (e.g. `tracing`), reading
         * only the known context keys as booleans. Unknown keys and
         * non-boolean values are ignored; a missing/malformed block yields
         * [TelemetryFamilyMatrix.EMPTY].
         */
        private fun JsonObject.matrixField(key: String): TelemetryFamilyMatrix {
            val obj = asObject(this[key]) ?: return TelemetryFamilyMatrix.EMPTY
            val flags = buildMap {
                // Only known context names are looked up, so unknown keys in the block are never
                // read.
                for (context in TelemetryContext.entries) {
                    val flag = obj.boolField(context.name)
                    // An absent or non-boolean flag leaves that context out of the map rather than
                    // storing false.
                    if (flag != null) put(context, flag)
                }
            }
            return TelemetryFamilyMatrix(flags)
        }

        private fun JsonObject.stringField(key: String): String? {
            val primitive = this[key] as? JsonPrimitive ?: return null
            return if (primitive.isString) primitive.content else null
        }

        /**
         * Decodes the `telemetry` object into a validated
         * [TelemetryConfiguration]. A `null` or non-object [element] yields the
         * default configuration; malformed fields fall back to their defaults.
         */
        fun from(element: JsonElement?): TelemetryConfiguration {
            // A missing, null or non-object telemetry block yields the all-default configuration.
            val obj = asObject(element) ?: return TelemetryConfiguration()

            val mode = TelemetryMode.from(obj.stringField("mode"))
            val endpoint = validEndpoint(obj.stringField("endpoint"))
            val headers = obj.headersField("headers")
            val rawRate = obj.doubleField("traces_sample_rate")
            // NaN and infinities become null, which means the per-context default, rather than
            // being clamped. Example: 1.7 becomes 1.0 and -0.2 becomes 0.0.
            val tracesSampleRate = rawRate
                ?.takeIf { it.isFinite() }
                ?.coerceIn(0.0, 1.0)
            // Matching ignores case, so "ERROR" maps to 17. An unknown keyword falls back to 13,
            // the same as the default.
            val logsMinSeverity = obj.stringField("logs_min_severity")?.lowercase()?.let { SEVERITIES[it] } ?: LogSeverity.Warn.number
            val otelKey = obj.stringField("otel_key")
                ?.takeIf { isValidHeaderValue(it) }
            val crashReporting = obj.boolField("crash_reporting") ?: false
            // Per-family environment allow-lists.
            val tracing = obj.matrixField("tracing")
            val crashDetection = obj.matrixField("crash_detection")

            return TelemetryConfiguration(
                mode = mode,
                endpoint = endpoint,
                headers = headers,
                tracesSampleRate = tracesSampleRate,
                logsMinSeverity = logsMinSeverity,
                otelKey = otelKey,
                crashReporting = crashReporting,
                tracing = tracing,
                crashDetection = crashDetection,
            )
        }

        /** A header name must be non-empty and contain only visible ASCII. */
        internal fun isValidHeaderName(name: String): Boolean =
            name.isNotEmpty() && name.all { it.code in 0x21..0x7E }

        /** A header value may contain only tabs and printable ASCII. */
        internal fun isValidHeaderValue(value: String): Boolean =
            value.all { it.code == 0x09 || it.code in 0x20..0x7E }

        /**
         * Re-validate the endpoint SDK-side: `https://` values are kept, an
         * `http://` value survives only for a local-development host, and
         * anything else (including unparsable URIs) yields `null`.
         */
        internal fun validEndpoint(raw: String?): String? {
            // A missing endpoint leaves the configuration non-exportable.
            if (raw == null) return null
            val uri = try {
                URI(raw)
            } catch (_: Throwable) {
                return null
            }
            // A URI with no host, such as a relative or opaque one, is rejected before the scheme
            // is checked.
            val host = uri.host?.lowercase() ?: return null
            // When kept, the raw string is returned unchanged, not a normalised form of the URI.
            return when (uri.scheme?.lowercase()) {
                "https" -> raw
                "http" -> if (host in LOCAL_HOSTS) raw else null
                else -> null
            }
        }
    }
}
