package io.fenteno.telemetry

// Independent on/off for each signal family the SDK can emit.
data class TelemetryActivation(
    val tracing: Boolean,
    val crashDetection: Boolean,
) {
    /**
     * True when at least one family is enabled; OFF is the only combination where this is false.
     */
    val isActive: Boolean get() = tracing || crashDetection

    companion object {
        val OFF = TelemetryActivation(tracing = false, crashDetection = false)
    }
}
