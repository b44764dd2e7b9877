package io.fenteno.telemetry

import io.fenteno.telemetry.otlp.AnyValue
import io.fenteno.telemetry.otlp.KeyValue

/**
 * Per-signal correlation attributes: session id, the four identity fields and the build environment.
 *
 * Absent/blank values are simply not attached.
 */
internal object TelemetryPerSignalAttributes {

    /**
     * @param sessionId the session id (nullable; absent when no session is active).
     * @param identity the injected identity correlation (all fields optional).
     * @param buildEnvironment the build environment attribute.
     */
    fun of(
        sessionId: String?,
        identity: TelemetryIdentity,
        buildEnvironment: BuildEnvironment
    ): List<KeyValue> = buildList {
        // Unlike identity fields, a blank session id is still attached; only null is skipped.
        sessionId?.let { add(KeyValue("session.id", AnyValue.StringValue(it))) }
        // Blank identity values are dropped, so whitespace-only ids never reach exported
        // attributes.
        identity.anonymousUserId?.takeIf { it.isNotBlank() }?.let {
            add(KeyValue("fenteno.anonymous_user_id", AnyValue.StringValue(it)))
        }
        identity.vendorUserId?.takeIf { it.isNotBlank() }?.let {
            add(KeyValue("fenteno.vendor_user_id", AnyValue.StringValue(it)))
        }
        identity.store?.takeIf { it.isNotBlank() }?.let {
            add(KeyValue("fenteno.store", AnyValue.StringValue(it)))
        }
        identity.storeCountry?.takeIf { it.isNotBlank() }?.let {
            add(KeyValue("fenteno.store_country", AnyValue.StringValue(it)))
        }
        // Always attached, using the enum constant's name verbatim.
        add(KeyValue("fenteno.build_environment", AnyValue.StringValue(buildEnvironment.name)))
    }
}
