package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Purchase data captured once a redemption has been validated: the token, the validated
 * receipt, the resulting subscriptions, the purchase context and an optional error code.
 */
@Serializable
data class RedemptionProperties internal constructor(
    val token: String? = null,
    @SerialName("receipt") val receipt: RedemptionReceipt? = null,
    @SerialName("subscriptions") val subscriptions: List<RedemptionSubscription>? = null,
    @SerialName("purchase_context")
    @Serializable(with = RedemptionPurchaseContextSerializer::class)
    val purchaseContext: PLYRedemptionPurchaseContext? = null,
    @SerialName("error_code") val errorCode: String? = null,
) : PLYRedemptionProperties {

    /**
     * Only the receipt's id and validation status are kept. The purchase context is stored as
     * given, so a null context stays null.
     */
    internal companion object {
        /**
         * Builds the snapshot from a validated [PLYReceipt] and the optional [PLYPurchaseResponse].
         * Per-redemption context is passed separately.
         */
        internal fun from(
            receipt: PLYReceipt,
            purchases: PLYPurchaseResponse?,
            context: PLYRedemptionPurchaseContext?,
        ): RedemptionProperties {
            // Token and error code stay null here. Subscriptions stay null, not empty, when there
            // is no purchase response, and each one copies only its id, plan, store, status and
            // environment.
            return RedemptionProperties(
                receipt = RedemptionReceipt(receipt.id, receipt.validationStatus),
                subscriptions = purchases?.subscriptions?.map { subscription ->
                    RedemptionSubscription(
                        subscription.publicId,
                        subscription.planId,
                        subscription.storeType,
                        subscription.subscriptionStatus,
                        subscription.environment,
                    )
                },
                purchaseContext = context,
            )
        }
    }
}
