package io.fenteno.telemetry.otlp

import bf.F_2
import bf.G_2
import bf.k_2

/**
 * A key-value pair used for resource and data-point attributes.
 *
 * @property key attribute name.
 * @property value typed attribute value.
 */
public data class KeyValue(
    private val key: String,
    private val value: AnyValue,
) {
    /**
     * Serializes to the OTLP proto3 JSON representation of a KeyValue.
     *
     * @return a [F_2] with "key" and "value" fields.
     */
    public fun toJson(): F_2 =
        G_2().apply {
            // OTLP JSON expects the value nested as a typed object, so it is embedded via
            // AnyValue's own serializer rather than written as a plain string.
            k_2.f(this, "key", key)
            b("value", value.toJson())
        }.a()
}
