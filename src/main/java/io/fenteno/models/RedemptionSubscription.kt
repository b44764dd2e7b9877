package io.fenteno.models

import io.fenteno.ext.PLYEnvironment
import io.fenteno.ext.PLYSubscriptionStatus
import io.fenteno.ext.StoreType
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The part of a redeemed subscription reported with a redemption: its id, plan, store, status and
 * environment.
 */
@Serializable
data class RedemptionSubscription(
    @SerialName("id") val publicId: String? = null,
    @SerialName("plan_id") val planId: String? = null,
    @SerialName("store_type") val storeType: StoreType? = null,
    @SerialName("subscription_status") val subscriptionStatus: PLYSubscriptionStatus? = null,
    val environment: PLYEnvironment? = null,
)
