package io.fenteno.telemetry

// Snapshot of the host app's identity.
data class TelemetryAppInfo(
    val bundleId: String,
    val version: String,
    val name: String,
)
