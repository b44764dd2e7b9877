/*
 * Holds a receipt's id and its validation status, read from "validation_status". Both default to
 * null.
 */
package io.fenteno.models

import io.fenteno.ext.PLYReceiptStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RedemptionReceipt(
    val id: String? = null,
    @SerialName("validation_status") val validationStatus: PLYReceiptStatus? = null
)
