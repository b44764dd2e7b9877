package io.fenteno.models

import kotlinx.serialization.Serializable

/**
 * The `error` object of a failed backend call: its code (e.g. `INVALID_REDEMPTION_TOKEN`) and
 * message, each null when absent.
 */
@Serializable
data class PLYApiError(
    val code: String? = null,
    val message: String? = null,
)
