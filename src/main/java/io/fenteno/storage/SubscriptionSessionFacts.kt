package io.fenteno.storage

/**
 * Subscription facts of one session: the facts of the first matching
 * subscription, and the revenues cumulated over all matching subscriptions.
 */
internal data class SubscriptionSessionFacts(
    val firstMatch: FirstSubscriptionFacts?,
    val cumulatedRevenuesInUSD: Float,
)
