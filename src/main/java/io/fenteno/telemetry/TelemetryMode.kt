package io.fenteno.telemetry

/**
 * Remote telemetry mode (per SDK), parsed from the remote-config value via [from]. Used by [TelemetryGate] as the legacy
 * fallback for tracing when a matrix cell is missing; [DISABLED] on the wire is the kill switch.
 *
 * Default is [UNSET].
 */
internal enum class TelemetryMode {
    /** Legacy fallback allows tracing in every build environment. */
    ENABLED,

    /** Legacy fallback allows tracing only on an emulator or local dev build. */
    LOCAL,

    /** Legacy fallback allows tracing only in pre-production build environments. */
    TESTFLIGHT,

    /** Legacy handoff value: the legacy fallback allows nothing. */
    CLIENT_DEFERRED,

    /** The telemetry kill switch for this platform. */
    DISABLED,

    /** Never fetched / missing / unknown value: the legacy fallback allows nothing. The safe default. */
    UNSET;

    /**
     * Unknown wire strings never throw; they parse to UNSET, whose legacy fallback allows nothing.
     */
    companion object {
        /**
         * Parse the on-wire value (case-insensitive). Missing/unknown is [UNSET].
         */
        fun from(value: String?): TelemetryMode = when (value?.lowercase()) {
            "enabled" -> ENABLED
            "local" -> LOCAL
            "testflight" -> TESTFLIGHT
            "client_deferred" -> CLIENT_DEFERRED
            "disabled" -> DISABLED
            else -> UNSET // never fetched, or an unknown value — fail off, not loud
        }
    }
}
