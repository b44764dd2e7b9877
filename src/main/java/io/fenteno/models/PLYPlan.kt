package io.fenteno.models

import android.os.Parcelable
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.presentation.PLYSubscriptionOffer
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A plan of a [PLYProduct], as the backend lists it: its Fenteno ids, how it is sold and the
 * product (and base plan) that sells it in the store.
 */
@Parcelize
@Serializable
data class PLYPlan(
    @SerialName("vendor_id")
    val vendorId: String? = null,
    @SerialName("internal_id")
    val id: String = "",
    @SerialName("id")
    val publicId: String? = null,
    val name: String? = null,
    val type: DistributionType = DistributionType.UNKNOWN,
    @SerialName("store_product_id")
    val store_product_id: String? = null,
    @SerialName("base_plan_id")
    val basePlanId: String? = null,
    @SerialName("promo_offers")
    val promoOffers: List<PLYPromoOffer> = emptyList(),
) : Parcelable {

    /** The promotional offer of this plan with [vendorId], if any. */
    fun getPromoOffer(vendorId: String): PLYPromoOffer? =
        promoOffers.firstOrNull { it.vendorId == vendorId }

    /**
     * Kind of offer that [storeOfferId] names for this plan: one of its promotional offers, or
     * none.
     */
    fun offerType(storeOfferId: String?): PLYOfferType =
        if (storeOfferId != null && promoOffers.any { it.storeOfferId == storeOfferId }) {
            // Only offers of this plan count; a null or unknown storeOfferId gives NONE.
            PLYOfferType.PROMOTIONAL_OFFER
        } else {
            // Also the result for a plan without promotional offers.
            PLYOfferType.NONE
        }

    /**
     * The store subscription to buy for this plan, with the offer [storeOfferId] when given; null
     * when the plan names no store product.
     */
    fun getSubscriptionOffer(storeOfferId: String?): PLYSubscriptionOffer? {
        // A plan without a store product id yields no subscription; base plan and offer may still
        // be null.
        val productId = store_product_id ?: return null
        // storeOfferId is passed on as given and is not checked against promoOffers.
        return PLYSubscriptionOffer(
            subscriptionId = productId,
            basePlanId = basePlanId,
            offerId = storeOfferId,
        )
    }
}
