/*
 * Lists the three telemetry signals, each paired with its lowercase wireName.
 */
package io.fenteno.telemetry

enum class TelemetrySignal(
    val wireName: String,
) {
    TRACES("traces"),
    LOGS("logs"),
    METRICS("metrics"),
}
