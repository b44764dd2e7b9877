package io.fenteno.telemetry.otlp

import bf.F_2
import bf.G_2
import bf.k_2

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
     * @return a [F_2] with an "attributes" array and "droppedAttributesCount" = 0.
     */
    public fun toJson(): F_2 =
        G_2().apply {
            b("attributes", attributes.toJsonArray())
            // Attributes are never dropped here, so the dropped count is always 0.
            k_2.e(this, "droppedAttributesCount", 0)
        }.a()
}
