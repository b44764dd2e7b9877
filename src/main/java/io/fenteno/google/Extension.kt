/*
 * Translates Google Play Billing data into the SDK's own models through standalone extensions that
 * share no state. They pick the product for a plan, map distribution types to product types, and
 * map billing response codes, purchase states and update policies to SDK values. pricePerDay puts
 * base plans with different billing periods on one daily scale.
 */
package io.fenteno.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import io.fenteno.R
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYPurchaseState
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPlanUpdatePolicy
import java.time.Period
import java.util.Locale

/**
 * Prefers a product whose id matches the plan and that has an offer on the plan's base plan;
 * otherwise returns the first product with that id, or null.
 */
internal fun List<ProductDetails>.findProductForPlan(plan: PLYPlan): ProductDetails? {
    val resultWithBasePlanMatchingOffer = find { productDetails ->
        val hasOfferDetails = !productDetails.subscriptionOfferDetails.isNullOrEmpty()
        // Products without subscription offers, such as in-app products, are skipped in this pass.
        if (!hasOfferDetails) return@find false
        val basePlanMatchingPlan = productDetails.subscriptionOfferDetails?.any { it.basePlanId == plan.basePlanId } == true
        val productIdMatchingPlan = productDetails.productId == plan.store_product_id
        basePlanMatchingPlan && productIdMatchingPlan
    }
    if (resultWithBasePlanMatchingOffer != null) return resultWithBasePlanMatchingOffer

    // This pass ignores base plans, so in-app products and subscriptions lacking the base plan
    // still match.
    val product = find { productDetails ->
        productDetails.productId == plan.store_product_id
    }

    return product
}

internal fun DistributionType.productType(): String {
    return when (this) {
        DistributionType.NON_RENEWING_SUBSCRIPTION, DistributionType.RENEWING_SUBSCRIPTION -> BillingClient.ProductType.SUBS
        DistributionType.NON_CONSUMABLE, DistributionType.CONSUMABLE -> BillingClient.ProductType.INAPP
        // UNKNOWN is treated as a subscription.
        DistributionType.UNKNOWN -> BillingClient.ProductType.SUBS
    }
}

/**
 * Timeouts, disconnection, network errors and unavailable service all collapse into
 * CloudServiceNetworkConnectionFailed.
 */
internal fun State.Error.toPLYError(): PLYError {
    return when(errorCode) {
        BillingClient.BillingResponseCode.SERVICE_TIMEOUT ->      PLYError.CloudServiceNetworkConnectionFailed
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> PLYError.CloudServiceNetworkConnectionFailed
        BillingClient.BillingResponseCode.NETWORK_ERROR ->        PLYError.CloudServiceNetworkConnectionFailed
        BillingClient.BillingResponseCode.USER_CANCELED ->        PLYError.PaymentCancelled
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->  PLYError.CloudServiceNetworkConnectionFailed
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE ->  PLYError.BillingUnavailable
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE ->     PLYError.StoreProductNotAvailable
        BillingClient.BillingResponseCode.DEVELOPER_ERROR ->      PLYError.GoogleDeveloperError
        BillingClient.BillingResponseCode.ERROR ->                PLYError.GoogleError
        else -> PLYError.Unknown().apply {
            // Falls back to the localized generic message and appends the billing response code
            val baseErrorMessage = if (!this.message.isNullOrEmpty()) this.message else PLYManager.billingHost.safeContext?.getString(R.string.ply_in_app_unknown_error)
            // Locale.US keeps the digits in ASCII on any device; a code of 7 gives the base
            // message, a new line, then "Error Code: 7".
            this.message = String.format(Locale.US, "%s\nError Code: %d", baseErrorMessage, this@toPLYError.errorCode)
        }
    }
}

/**
 * Any other state, including unspecified, becomes UNKNOWN.
 */
internal fun Purchase.toPLYPurchaseState(): PLYPurchaseState = when(this.purchaseState) {
    Purchase.PurchaseState.PURCHASED -> PLYPurchaseState.PURCHASED
    Purchase.PurchaseState.PENDING -> PLYPurchaseState.PENDING
    else -> PLYPurchaseState.UNKNOWN
}

/** The billing library's replacement mode of a subscription replaced under this policy. */
internal fun PLYPlanUpdatePolicy.replacementMode(): Int = when (this) {
    PLYPlanUpdatePolicy.WITH_TIME_PRORATION -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
    PLYPlanUpdatePolicy.CHARGE_PRORATED_PRICE -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_PRORATED_PRICE
    PLYPlanUpdatePolicy.WITHOUT_PRORATION -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITHOUT_PRORATION
    PLYPlanUpdatePolicy.CHARGE_FULL_PRICE -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE
    PLYPlanUpdatePolicy.DEFERRED -> BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED
}

/**
 * The base price of [basePlanId] (the last pricing phase of its offer without an offer id) per day
 * of its billing period, in micros; 0 when the product does not hold it.
 */
internal fun ProductDetails.pricePerDay(basePlanId: String?): Double {
    val phase = subscriptionOfferDetails?.firstOrNull { it.basePlanId == basePlanId && it.offerId == null }
        ?.pricingPhases?.pricingPhaseList?.lastOrNull() ?: return 0.0
    // billingPeriod is an ISO 8601 duration such as P1M; P1W parses as 7 days.
    val period = Period.parse(phase.billingPeriod)
    // Years count as 365 days and months as 30, with at least 1 day to avoid dividing by zero; P1M
    // at 9,990,000 micros gives 333,000 per day.
    return phase.priceAmountMicros / (period.years * 365.0 + period.months * 30.0 + period.days).coerceAtLeast(1.0)
}
