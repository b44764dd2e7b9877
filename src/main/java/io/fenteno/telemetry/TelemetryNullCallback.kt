package io.fenteno.telemetry

/** Callback that always returns `null`. */
private object TelemetryNullCallback : () -> Nothing? {
    /**
     * Shared no-op provider for callers that expect an optional value.
     */
    override fun invoke(): Nothing? = null
}
