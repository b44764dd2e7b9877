/*
 * Holds one event's name with nullable presentation, placement, audience, campaign, A/B test and
 * variant identifiers, most of them paired with an internal counterpart.
 */
package io.fenteno.storage.userData

/**
 * As a data class, equality, hashing and copy cover every field, null values included.
 */
internal data class PLYEventFacts(
    val eventName: String,
    val displayedPresentation: String?,
    val internalPresentationId: String?,
    val placementId: String?,
    val internalPlacementId: String?,
    val audienceId: String?,
    val internalAudienceId: String?,
    val campaignId: String?,
    val internalCampaignId: String?,
    val abTestId: String?,
    val internalAbTestId: String?,
    val abTestVariantId: String?,
    val internalAbTestVariantId: String?,
)
