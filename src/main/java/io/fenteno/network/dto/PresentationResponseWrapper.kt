/*
 * Holds an optional presentation response, which is null when the serialized field is absent.
 */
package io.fenteno.network.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class PresentationResponseWrapper(
    val presentation: PresentationResponse? = null
)
