/*
 * Three internal toggle states, UNSET alongside ON and OFF, keeping an unset value apart from
 * either explicit choice.
 */
package io.fenteno.telemetry

internal enum class TelemetryToggleState {
    UNSET,
    ON,
    OFF,
}
