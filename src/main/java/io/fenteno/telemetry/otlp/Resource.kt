package io.fenteno.telemetry.otlp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Describes the entity producing the telemetry.
 *
 * @property attributes resource-wide attributes (e.g. service name, version).
 */
public data class Resource(
    private val attributes: List<KeyValue>,
) {
    /**
     * Serializes to the OTLP proto3 JSON representation of a Resource.
     *
     * @return a [JsonObject] with an "attributes" array and "droppedAttributesCount" = 0.
     */
    public fun toJson(): JsonObject =
        buildJsonObject {
            put("attributes", attributes.toJsonArray())
            // Attributes are never dropped here, so the dropped count is always 0.
            put("droppedAttributesCount", 0)
        }
}
