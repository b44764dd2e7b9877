package io.fenteno.telemetry

/** Callback that always returns `null`. */
private object TelemetryNullCallbackAlt : () -> Nothing? {
    /**
     * A separate instance with the same behaviour as TelemetryNullCallback.
     */
    override fun invoke(): Nothing? = null
}
