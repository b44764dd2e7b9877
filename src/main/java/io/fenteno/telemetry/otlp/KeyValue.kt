package io.fenteno.telemetry.otlp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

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
     * @return a [JsonObject] with "key" and "value" fields.
     */
    public fun toJson(): JsonObject =
        buildJsonObject {
            // OTLP JSON expects the value nested as a typed object, so it is embedded via
            // AnyValue's own serializer rather than written as a plain string.
            put("key", key)
            put("value", value.toJson())
        }
}
