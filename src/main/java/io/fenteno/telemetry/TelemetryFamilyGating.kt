package io.fenteno.telemetry

/**
 * Maps a build environment to the telemetry context whose per-family cells apply.
 *
 *   emulator, localDev          → development
 *   sideloaded, play, unknown   → production
 */
internal fun BuildEnvironment.telemetryContext(): TelemetryContext = when (this) {
    // Every enum entry is listed without an else branch, so adding an environment fails
    // compilation until it is mapped here.
    BuildEnvironment.sideloaded -> TelemetryContext.production
    BuildEnvironment.play -> TelemetryContext.production
    BuildEnvironment.emulator -> TelemetryContext.development
    BuildEnvironment.localDev -> TelemetryContext.development
    // An unknown environment fails open to production.
    BuildEnvironment.unknown -> TelemetryContext.production
}
