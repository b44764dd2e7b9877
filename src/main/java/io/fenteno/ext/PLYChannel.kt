package io.fenteno.ext

import kotlinx.serialization.Serializable

/**
 * Channel through which a subscription was bought.
 */
@Serializable
enum class PLYChannel {
    /**
     * Serialized by constant name, so renaming a constant changes the serialized value.
     */
    IN_APP,
    WEB,
}
