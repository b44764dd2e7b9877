package io.fenteno.storage

/**
 * Raw scalar facts about the first subscription of a list, output of
 * [toActiveSessionFacts] / [toExpiredSessionFacts]. Plan and offer are
 * already resolved to their public ids. Fields are null when the
 * corresponding value is missing in the input.
 */
internal data class FirstSubscriptionFacts(
    val plan: String?,
    val offer: String?,
    val offerType: String?,
    val status: String?,
    val startedAt: String?,
    val nextRenewalAt: String?,
    val expiredAt: String?,
    val durationInDays: Int,
    val durationInWeeks: Int,
    val durationInMonths: Int,
)
