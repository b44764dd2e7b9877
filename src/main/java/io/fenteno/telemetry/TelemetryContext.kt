package io.fenteno.telemetry

/** Environment context the allow-list matrices are crossed against. */
internal enum class TelemetryContext {
    /**
     * Lowercase names are the JSON keys that matrixField looks up.
     */
    development,
    preproduction,
    production,
}
