package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * RedemptionErrorBody is the JSON error response returned by the backend when a redemption
 * attempt fails: an optional API error and an optional e-mail hint.
 */
@Serializable
internal data class RedemptionErrorBody(
    val error: PLYApiError? = null,
    @SerialName("email_hint") val emailHint: String? = null,
)
