package io.fenteno.models

import io.fenteno.ext.PLYReceiptStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A receipt the backend registered for a web checkout or a redemption, with its validation status
 * and the reason of a failed validation.
 */
@Serializable
data class PLYReceipt(
    val id: String,
    @SerialName("validation_status") val validationStatus: PLYReceiptStatus? = null,
    @SerialName("error_message") val errorMessage: String? = null,
)
