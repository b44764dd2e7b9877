package io.fenteno.models

import io.fenteno.ext.PLYChannel
import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.PLYOfferType
import io.fenteno.ext.PLYSubscriptionStatus
import io.fenteno.ext.StoreType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A subscription of the user, as the backend lists it, with the [plan] and [product] it belongs
 * to.
 */
@Serializable
data class PLYSubscriptionData(
    val data: PLYSubscription,
    val plan: PLYPlan = PLYPlan(),
    val product: PLYProduct = PLYProduct(),
)

/**
 * A subscription purchase as the backend records it: store, status, offer, dates and revenues.
 */
@Serializable
data class PLYSubscription(
    @SerialName("id")
    val publicId: String? = null,
    @SerialName("plan_id")
    val planId: String? = null,
    @SerialName("plan_vendor_id")
    val planVendorId: String = "",
    @SerialName("store_type")
    val storeType: StoreType? = null,
    @SerialName("subscription_status")
    val subscriptionStatus: PLYSubscriptionStatus? = null,
    val environment: PLYEnvironment? = null,
    val channel: PLYChannel? = null,
    @SerialName("offer_identifier")
    val offerIdentifier: String? = null,
    @SerialName("offer_type")
    val offerType: PLYOfferType? = null,
    @SerialName("purchased_at")
    val purchasedAt: String? = null,
    @SerialName("original_purchased_at")
    val originalPurchasedAt: String? = null,
    @SerialName("next_renewal_at")
    val nextRenewalAt: String? = null,
    @SerialName("cancelled_at")
    val cancelledAt: String? = null,
    @SerialName("cumulated_revenues_in_usd")
    val cumulatedRevenuesInUSD: Double = 0.0,
    @SerialName("subscription_duration_in_days")
    val subscriptionDurationInDays: Int = 0,
    @SerialName("subscription_duration_in_weeks")
    val subscriptionDurationInWeeks: Int = 0,
    @SerialName("subscription_duration_in_months")
    val subscriptionDurationInMonths: Int = 0,
)
