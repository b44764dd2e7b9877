package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The backend's answer about a receipt: the receipt, the purchases it validated and, for a
 * redemption, the raw purchase context.
 */
@Serializable
data class PLYReceiptResponse(
    val receipt: PLYReceipt? = null,
    val purchases: PLYPurchaseResponse? = null,
    @SerialName("purchase_context") val purchaseContext: JsonElement? = null,
)
