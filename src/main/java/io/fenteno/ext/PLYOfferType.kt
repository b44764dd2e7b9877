package io.fenteno.ext

import kotlinx.serialization.Serializable

/**
 * Kind of offer applied to a purchase.
 */
@Serializable
enum class PLYOfferType {
    /**
     * Serialized by constant name, so renaming a constant changes the serialized value.
     */
    NONE,
    INTRO_OFFER,
    PROMOTIONAL_OFFER,
}
