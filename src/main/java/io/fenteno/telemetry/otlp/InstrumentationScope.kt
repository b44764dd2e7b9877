package io.fenteno.telemetry.otlp

import bf.F_2
import bf.G_2
import bf.k_2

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
     * @return a [F_2] for the scope (name = "com.fenteno.sdk").
     */
    public fun toJson(): F_2 =
        G_2().apply {
            // The scope name is fixed here and never taken from the constructor, so every emitted
            // scope carries the same name regardless of caller.
            k_2.f(this, "name", "com.fenteno.sdk")
            k_2.f(this, "version", version)
        }.a()
}
