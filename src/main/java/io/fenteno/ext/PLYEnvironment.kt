package io.fenteno.ext

import kotlinx.serialization.Serializable

/**
 * Store environment of a purchase.
 */
@Serializable
enum class PLYEnvironment {
    /**
     * Serialized by constant name, so renaming a constant changes the serialized value.
     */
    PRODUCTION,
    SANDBOX,
}
