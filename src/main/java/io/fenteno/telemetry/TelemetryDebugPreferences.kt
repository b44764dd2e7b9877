package io.fenteno.telemetry

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads the debug telemetry toggles from the `io.fenteno.preferences` SharedPreferences
 * file, and stores the client-enabled toggle there.
 *
 * Every reader accepts a `null` context: a missing preferences file or an absent key reads as
 * unset (`null`, an empty map or [TelemetryToggleState.UNSET]) and never throws.
 */
internal object TelemetryDebugPreferences {

    /**
     * These keys are read by name from disk, so renaming any of them drops previously stored
     * values.
     */
    private const val SUITE_NAME = "io.fenteno.preferences"
    private const val KEY_CLIENT_ENABLED = "ply_telemetry_client_enabled"
    private const val KEY_DEBUG_MODE = "ply_telemetry_debug_mode"
    private const val KEY_DEBUG_ENDPOINT = "ply_telemetry_debug_endpoint"
    private const val KEY_DEBUG_OTEL_KEY = "ply_telemetry_debug_otel_key"
    private const val KEY_DEBUG_HEADERS = "ply_telemetry_debug_headers"
    private const val KEY_DEBUG_TRACES_SAMPLE_RATE = "ply_telemetry_debug_traces_sample_rate"
    private const val KEY_DEBUG_LOGS_MIN_SEVERITY = "ply_telemetry_debug_logs_min_severity"
    private const val KEY_DEBUG_CRASH_REPORTING = "ply_telemetry_debug_crash_reporting"
    /**
     * The full key is the prefix followed by the enum constant name, e.g.
     * "ply_telemetry_debug_tracing_production".
     */
    private const val KEY_DEBUG_TRACING_PREFIX = "ply_telemetry_debug_tracing_"
    private const val KEY_DEBUG_CRASH_DETECTION_PREFIX = "ply_telemetry_debug_crash_detection_"

    private fun prefs(context: Context?) =
        context?.getSharedPreferences(SUITE_NAME, Context.MODE_PRIVATE)

    // Distinguishes an explicitly-written `false` (OFF) from an absent key (UNSET) — a bare
    // `getBoolean` default would collapse the two.
    fun clientToggleState(context: Context?): TelemetryToggleState {
        // With no context, the result is the same as when nothing has been stored.
        val p = prefs(context) ?: return TelemetryToggleState.UNSET
        if (!p.contains(KEY_CLIENT_ENABLED)) return TelemetryToggleState.UNSET
        // The default false is never used, because the key's presence was checked just above.
        return if (p.getBoolean(KEY_CLIENT_ENABLED, false)) TelemetryToggleState.ON else TelemetryToggleState.OFF
    }

    /**
     * Stores ON or OFF for the client-enabled toggle. UNSET is ignored and leaves any stored
     * value in place; nothing happens either when the preferences file is unavailable.
     */
    fun setClientToggleState(context: Context?, state: TelemetryToggleState) {
        // Returning early keeps an UNSET call from wiping an explicit choice stored earlier.
        if (state == TelemetryToggleState.UNSET) return
        // apply() writes asynchronously, so a read made immediately afterwards in another process
        // may still see the old value.
        prefs(context)?.edit()?.putBoolean(KEY_CLIENT_ENABLED, state == TelemetryToggleState.ON)?.apply()
    }

    fun debugMode(context: Context?): String? = prefs(context)?.getString(KEY_DEBUG_MODE, null)

    fun debugEndpoint(context: Context?): String? = prefs(context)?.getString(KEY_DEBUG_ENDPOINT, null)

    fun debugOtelKey(context: Context?): String? = prefs(context)?.getString(KEY_DEBUG_OTEL_KEY, null)

    fun debugHeaders(context: Context?): String? = prefs(context)?.getString(KEY_DEBUG_HEADERS, null)

    fun debugTracesSampleRate(context: Context?): String? =
        prefs(context)?.getString(KEY_DEBUG_TRACES_SAMPLE_RATE, null)

    fun debugLogsMinSeverity(context: Context?): String? =
        prefs(context)?.getString(KEY_DEBUG_LOGS_MIN_SEVERITY, null)

    fun debugCrashReporting(context: Context?): Boolean? = boolOrNull(context, KEY_DEBUG_CRASH_REPORTING)

    fun debugTracingCells(context: Context?): Map<TelemetryContext, Boolean> =
        familyCells(context, KEY_DEBUG_TRACING_PREFIX)

    fun debugCrashDetectionCells(context: Context?): Map<TelemetryContext, Boolean> =
        familyCells(context, KEY_DEBUG_CRASH_DETECTION_PREFIX)

    /**
     * Returns null for an absent key so that "not set" stays distinct from an explicit false.
     */
    private fun boolOrNull(context: Context?, key: String): Boolean? {
        val p = prefs(context) ?: return null
        if (!p.contains(key)) return null
        return p.getBoolean(key, false)
    }

    /**
     * Only contexts with a stored key appear in the map; absent contexts are left out rather than
     * mapped to false.
     */
    private fun familyCells(context: Context?, prefix: String): Map<TelemetryContext, Boolean> =
        TelemetryContext.entries.mapNotNull { ctx ->
            boolOrNull(context, prefix + ctx.name)?.let { ctx to it }
        }.toMap()
}
