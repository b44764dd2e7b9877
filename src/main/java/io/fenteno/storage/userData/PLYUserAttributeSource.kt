package io.fenteno.storage.userData

import kotlinx.serialization.Serializable

/**
 * Origin of a User Attribute.
 */
@Serializable
enum class PLYUserAttributeSource {
    FENTENO,
    CLIENT,
}
