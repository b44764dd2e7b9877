/*
 * Serializable model holding a single token string for redemption.
 */
package io.fenteno.models

import kotlinx.serialization.Serializable

@Serializable
data class PLYRedemptionBody(
    val token: String
)
