package io.fenteno.telemetry

/**
 * Identity correlation fed to telemetry.
 *
 * All fields are optional: absent fields are simply not attached.
 */
internal data class TelemetryIdentity(
    val anonymousUserId: String? = null,
    val vendorUserId: String? = null,
    val store: String? = null,
    val storeCountry: String? = null
)
