/*
 * Turns a list of subscription data into session facts for an active or an expired session. Both
 * builders first drop entries whose plan is not a subscription type. They then take the first
 * remaining entry's facts and sum revenue over all remaining entries. The two builders differ only
 * in which date and duration fields they fill.
 */
package io.fenteno.storage

import io.fenteno.ext.DistributionType
import io.fenteno.models.PLYSubscriptionData

/**
 * Public id of the plan's promo offer whose store offer id matches the
 * offer identifier of this subscription, if any.
 */
private fun PLYSubscriptionData.offerPublicId(): String? {
    // The match compares each promo offer's store offer id to data.offerIdentifier, and the first
    // match wins. No match, or no promo offers, gives null.
    val offer = plan.promoOffers.firstOrNull { it.storeOfferId == data.offerIdentifier }
    return offer?.publicId
}

/** Keeps renewing and non-renewing subscriptions only. */
private fun List<PLYSubscriptionData>.onlySubscriptions(): List<PLYSubscriptionData> =
    filter {
        // Any other distribution type is excluded, so it neither counts towards revenue nor
        // becomes the first match.
        it.plan.type == DistributionType.RENEWING_SUBSCRIPTION ||
            it.plan.type == DistributionType.NON_RENEWING_SUBSCRIPTION
    }

/**
 * Active-subscription facts. [FirstSubscriptionFacts.expiredAt] is always `null`
 * here and the durations are 0.
 */
internal fun List<PLYSubscriptionData>.toActiveSessionFacts(): SubscriptionSessionFacts {
    // The filter keeps the input order, so "first" means the first subscription in the caller's
    // list.
    val subscriptions = onlySubscriptions()
    // Revenues are summed as Double and converted to Float once at the end, e.g. 9.99 and 4.99
    // give 14.98. An empty filtered list gives a null firstMatch and 0 revenue.
    return SubscriptionSessionFacts(
        firstMatch = subscriptions.firstOrNull()?.let { sub ->
            FirstSubscriptionFacts(
                plan = sub.plan.publicId,
                offer = sub.offerPublicId(),
                offerType = sub.data.offerType?.name,
                status = sub.data.subscriptionStatus?.name,
                startedAt = sub.data.originalPurchasedAt,
                nextRenewalAt = sub.data.nextRenewalAt,
                expiredAt = null,
                durationInDays = 0,
                durationInWeeks = 0,
                durationInMonths = 0,
            )
        },
        cumulatedRevenuesInUSD = subscriptions.fold(0.0) { acc, d -> acc + d.data.cumulatedRevenuesInUSD }.toFloat(),
    )
}

/**
 * Expired-subscription facts. [FirstSubscriptionFacts.nextRenewalAt] is always
 * `null` here; [FirstSubscriptionFacts.expiredAt] is the cancellation date.
 */
internal fun List<PLYSubscriptionData>.toExpiredSessionFacts(): SubscriptionSessionFacts {
    // This uses the same filter and first-entry choice as the active builder, so both read the
    // same entry from a given list.
    val subscriptions = onlySubscriptions()
    // Unlike the active builder, the three durations are copied from the subscription data rather
    // than set to 0.
    return SubscriptionSessionFacts(
        firstMatch = subscriptions.firstOrNull()?.let { sub ->
            FirstSubscriptionFacts(
                plan = sub.plan.publicId,
                offer = sub.offerPublicId(),
                offerType = sub.data.offerType?.name,
                status = sub.data.subscriptionStatus?.name,
                startedAt = sub.data.originalPurchasedAt,
                nextRenewalAt = null,
                expiredAt = sub.data.cancelledAt,
                durationInDays = sub.data.subscriptionDurationInDays,
                durationInWeeks = sub.data.subscriptionDurationInWeeks,
                durationInMonths = sub.data.subscriptionDurationInMonths,
            )
        },
        cumulatedRevenuesInUSD = subscriptions.fold(0.0) { acc, d -> acc + d.data.cumulatedRevenuesInUSD }.toFloat(),
    )
}
