package io.fenteno.telemetry.otlp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Identifies the instrumentation that emitted the telemetry.
 *
 * @property version version of the instrumentation scope.
 */
public data class InstrumentationScope(
    private val version: String,
) {
    /**
     * Serializes to the OTLP proto3 JSON representation of a scope object.
     *
     * @return a [JsonObject] for the scope (name = "com.fenteno.sdk").
     */
    public fun toJson(): JsonObject =
        buildJsonObject {
            // The scope name is fixed here and never taken from the constructor, so every emitted
            // scope carries the same name regardless of caller.
            put("name", "com.fenteno.sdk")
            put("version", version)
        }
}
