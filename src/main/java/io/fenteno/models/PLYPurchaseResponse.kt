package io.fenteno.models

import io.fenteno.managers.PLYProductsManager
import kotlinx.serialization.Serializable

/**
 * The purchases a validated receipt gave the user.
 */
@Serializable
data class PLYPurchaseResponse(
    val subscriptions: List<PLYSubscription> = emptyList(),
)

/**
 * Each subscription with its plan and product from the fetched products, matched on the plan's
 * vendor id or id; empty ones when the products do not hold it.
 */
fun PLYPurchaseResponse.toSubscriptionData(): List<PLYSubscriptionData> =
    subscriptions.map { subscription ->
        val product = PLYProductsManager.products.firstOrNull { product ->
            product.plans.any { it.matches(subscription) }
        }
        /**
         * The first product holding a matching plan wins. Without one, empty default plan and
         * product stand in, so every subscription is kept.
         */
        PLYSubscriptionData(
            data = subscription,
            plan = product?.plans?.firstOrNull { it.matches(subscription) } ?: PLYPlan(),
            product = product ?: PLYProduct(),
        )
    }

/**
 * An empty planVendorId or a null planId matches nothing on that side, so plans lacking those ids
 * are not matched by accident.
 */
private fun PLYPlan.matches(subscription: PLYSubscription): Boolean =
    (subscription.planVendorId.isNotEmpty() && vendorId == subscription.planVendorId) ||
        (subscription.planId != null && publicId == subscription.planId)
