package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The receipt of a store purchase sent for validation: its token, and the product, base plan and
 * offer bought when they are known (a token kept from an earlier start has only itself).
 */
@Serializable
internal data class PLYStoreReceiptBody(
    @SerialName("purchase_token") val purchaseToken: String,
    @SerialName("product_id") val productId: String? = null,
    @SerialName("base_plan_id") val basePlanId: String? = null,
    @SerialName("offer_id") val offerId: String? = null,
)
