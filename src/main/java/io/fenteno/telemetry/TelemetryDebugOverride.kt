package io.fenteno.telemetry

import android.content.Context
import android.content.pm.ApplicationInfo

/**
 * Debug overrides layered over a built [TelemetryConfiguration]. Every field is optional: a
 * `null` value (or an empty map) leaves the matching value of the base configuration in place.
 * The overlay never mutates the configuration; it is only applied through [mergedOver].
 */
internal data class TelemetryDebugOverride(
    private val mode: TelemetryMode? = null,
    private val endpoint: String? = null,
    private val otelKey: String? = null,
    private val headers: Map<String, String>? = null,
    private val tracesSampleRate: Double? = null,
    private val logsMinSeverity: Int? = null,
    private val crashReporting: Boolean? = null,
    private val tracing: Map<TelemetryContext, Boolean> = emptyMap(),
    private val crashDetection: Map<TelemetryContext, Boolean> = emptyMap(),
) {
    /**
     * Overlays the non-null values onto [base] and returns the result as a new
     * [TelemetryConfiguration] built with [copy]; neither [base] nor `this` is mutated.
     * An invalid endpoint or otelKey falls back to the base value, a non-finite sample rate
     * falls back to the base rate and a finite one is clamped to `0.0..1.0`. The tracing and
     * crash-detection cells are overlaid independently on top of [base].
     */
    fun mergedOver(base: TelemetryConfiguration): TelemetryConfiguration {
        // validEndpoint returns null for an endpoint it rejects, so an invalid override falls
        // through to base.endpoint instead of clearing it.
        val resolvedEndpoint = endpoint?.let { TelemetryConfiguration.validEndpoint(it) }
            ?: base.endpoint
        // The otelKey is sent as a header value, so it must pass the same header-value check.
        val resolvedOtelKey = otelKey?.takeIf { TelemetryConfiguration.isValidHeaderValue(it) }
            ?: base.otelKey

        // Fields left null in the override keep the base value; a non-null headers map replaces
        // the base headers whole rather than merging with them.
        return base.copy(
            mode = mode ?: base.mode,
            endpoint = resolvedEndpoint,
            headers = headers ?: base.headers,
            tracesSampleRate = tracesSampleRate?.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0)
                ?: base.tracesSampleRate,
            logsMinSeverity = logsMinSeverity ?: base.logsMinSeverity,
            otelKey = resolvedOtelKey,
            crashReporting = crashReporting ?: base.crashReporting,
            tracing = base.tracing.overlaidWith(tracing),
            crashDetection = base.crashDetection.overlaidWith(crashDetection),
        )
    }

    /**
     * Every reader tolerates a null context, so callers can build an override before a context
     * exists.
     */
    companion object {
        /**
         * Reads the overrides from [TelemetryDebugPreferences]. They are only honoured when the
         * host app is debuggable; a non-debuggable app or a `null` context always yields an
         * all-null [TelemetryDebugOverride], so [mergedOver] keeps the base values.
         */
        fun fromContext(context: Context?): TelemetryDebugOverride {
            // An all-null override merged over a base yields a configuration equal to that base.
            if (context == null) return TelemetryDebugOverride()
            // The debuggable flag comes from the host app's manifest, so a release build ignores
            // any debug preferences written to disk.
            val isDebuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            if (!isDebuggable) return TelemetryDebugOverride()
            // An unrecognised mode string, an unparseable sample rate or an unknown severity name
            // each become null here and so leave the base value in place.
            return TelemetryDebugOverride(
                mode = TelemetryDebugPreferences.debugMode(context)?.let { TelemetryMode.from(it) },
                endpoint = TelemetryDebugPreferences.debugEndpoint(context),
                otelKey = TelemetryDebugPreferences.debugOtelKey(context),
                headers = TelemetryDebugPreferences.debugHeaders(context)?.let { parseHeaders(it) },
                tracesSampleRate = TelemetryDebugPreferences.debugTracesSampleRate(context)
                    ?.trim()?.toDoubleOrNull(),
                logsMinSeverity = TelemetryConfiguration.SEVERITIES[
                    TelemetryDebugPreferences.debugLogsMinSeverity(context)?.trim()?.lowercase()
                ],
                crashReporting = TelemetryDebugPreferences.debugCrashReporting(context),
                tracing = TelemetryDebugPreferences.debugTracingCells(context),
                crashDetection = TelemetryDebugPreferences.debugCrashDetectionCells(context),
            )
        }

        // Parses `name: value` pairs separated by newlines or semicolons. Names on the
        // HEADER_DENYLIST of `TelemetryConfiguration`, and invalid names or values, are dropped.
        private fun parseHeaders(raw: String): Map<String, String> {
            // A header repeated later in the input overwrites the earlier one; for example "A: 1;
            // A: 2" yields {A=2}.
            val parsed = mutableMapOf<String, String>()
            // Because ';' is also a separator, a header value containing a semicolon is split into
            // separate pairs.
            raw.split('\n', ';').forEach { pair ->
                if (pair.isBlank()) return@forEach
                val colon = pair.indexOf(':')
                // A colon at index 0 means an empty name and no colon means no value, so both
                // pairs are skipped.
                if (colon <= 0) return@forEach
                val name = pair.substring(0, colon).trim()
                // Only the first colon separates name from value, so "X-Id: a:b" yields the value
                // "a:b".
                val value = pair.substring(colon + 1).trim()
                // The denylist is matched case-insensitively, while the name stored in the map
                // keeps its original case.
                val allowed = name.lowercase() !in TelemetryConfiguration.HEADER_DENYLIST &&
                    TelemetryConfiguration.isValidHeaderName(name) &&
                    TelemetryConfiguration.isValidHeaderValue(value)
                if (allowed) {
                    parsed[name] = value
                }
            }
            return parsed
        }
    }
}
