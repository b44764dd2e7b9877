package io.fenteno.telemetry

/**
 * One SDK's per-signal activation matrix: resolved boolean per [TelemetryContext] cell. A missing cell falls back to the legacy
 * rule in [TelemetryGate].
 */
internal data class TelemetryFamilyMatrix(private val cells: Map<TelemetryContext, Boolean>) {
    /**
     * Returns null rather than false for an absent cell, so callers can tell "unset" from
     * "explicitly off" and fall back.
     */
    fun cell(context: TelemetryContext): Boolean? = cells[context]

    /** Apply an overlay's booleans over this matrix; overlay cells win. */
    fun overlaidWith(overlay: Map<TelemetryContext, Boolean>): TelemetryFamilyMatrix {
        // Empty overlay returns the same instance instead of copying the map.
        if (overlay.isEmpty()) return this
        // Map plus keeps the right-hand entry on key collision, which is what makes overlay cells
        // win.
        return TelemetryFamilyMatrix(cells + overlay)
    }

    companion object {
        val EMPTY = TelemetryFamilyMatrix(emptyMap())
    }
}
