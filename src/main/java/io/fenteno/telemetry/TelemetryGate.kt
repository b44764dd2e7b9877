package io.fenteno.telemetry

/**
 * Pure resolution precedence. Mode-based legacy logic only applies when the context's tracing matrix cell is missing.
 * All inputs are injected so this is unit-testable without touching storage.
 */
internal object TelemetryGate {

    /**
     * Shared instance returned by both force-on gates; TelemetryActivation is a value holder, so
     * reuse is harmless.
     */
    private val BOTH_ON = TelemetryActivation(tracing = true, crashDetection = true)

    /**
     * Legacy per-mode behavior, used only when the tracing cell is missing. `LOCAL` is emulator + local dev; `TESTFLIGHT` is pre-production.
     * `CLIENT_DEFERRED` allows nothing here.
     */
    private fun legacyModeAllows(mode: TelemetryMode, environment: BuildEnvironment): Boolean = when (mode) {
        // Ignores environment entirely.
        TelemetryMode.ENABLED -> true
        TelemetryMode.DISABLED -> false
        // Any other environment, including pre-production, yields false under LOCAL.
        TelemetryMode.LOCAL -> environment == BuildEnvironment.emulator || environment == BuildEnvironment.localDev
        TelemetryMode.TESTFLIGHT -> environment.isPreProduction
        // UNSET is grouped here so an unparsed or missing wire value never turns tracing on by
        // fallback.
        TelemetryMode.CLIENT_DEFERRED, TelemetryMode.UNSET -> false
    }

    /**
     * @param wireMode the `DISABLED` kill switch (independent of [mode]).
     * @param mode legacy mode, kept for unpopulated tracing cells.
     * @param environment this app's build environment.
     * @param toggle the resolved [TelemetryToggleState].
     * @param debugModeEnabled session debug mode — forces both signals on, subordinate to [toggle] OFF.
     * @param tracing this SDK's tracing matrix. @param crashDetection this SDK's crash matrix. @param crashReporting fallback for a
     *   missing crash cell.
     */
    fun resolve(
        wireMode: TelemetryMode,
        mode: TelemetryMode,
        environment: BuildEnvironment,
        toggle: TelemetryToggleState,
        debugModeEnabled: Boolean,
        tracing: TelemetryFamilyMatrix,
        crashDetection: TelemetryFamilyMatrix,
        crashReporting: Boolean
    ): TelemetryActivation {
        // Gate 1 — wire kill switch.
        if (wireMode == TelemetryMode.DISABLED) return TelemetryActivation.OFF
        // Gate 2 — kill switch, BOTH signals: beats even debug-mode force-on.
        if (toggle == TelemetryToggleState.OFF) return TelemetryActivation.OFF
        // Gate 3 — force-on, BOTH signals; short-circuits.
        if (toggle == TelemetryToggleState.ON) return BOTH_ON
        // Gate 4 — debug mode → force-on, BOTH signals (subordinate to toggle OFF, above).
        if (debugModeEnabled) return BOTH_ON
        // Gates 5/6 — resolve PER SIGNAL against this SDK's matrix, fallback on a missing cell.
        val context = environment.telemetryContext()
        // Computed even when the tracing cell is present; it only matters for the Elvis fallback
        // below.
        val legacyAllows = legacyModeAllows(mode, environment)
        // Each signal falls back independently: e.g. a present tracing cell with a missing crash
        // cell still takes crashReporting for the crash side.
        return TelemetryActivation(
            tracing = tracing.cell(context) ?: legacyAllows,
            crashDetection = crashDetection.cell(context) ?: crashReporting
        )
    }
}
