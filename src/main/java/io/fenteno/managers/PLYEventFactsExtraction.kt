package io.fenteno.managers

import io.fenteno.ext.PLYEvent
import io.fenteno.storage.userData.PLYEventFacts

/**
 * Project a [PLYEvent] to its [PLYEventFacts] value.
 */
internal fun PLYEvent.toEventFacts(): PLYEventFacts = PLYEventFacts(
    name = name,
    displayedPresentation = properties.displayedPresentation,
    displayedPresentationInternalId = properties.internalPresentationId,
    placementId = properties.placementId,
    placementInternalId = properties.internalPlacementId,
    audienceId = properties.audienceId,
    audienceInternalId = properties.internalAudienceId,
    campaignId = properties.campaignId,
    campaignInternalId = properties.internalCampaignId,
    abTestId = properties.abTestId,
    abTestInternalId = properties.internalAbTestId,
    abTestVariantId = properties.abTestVariantId,
    abTestVariantInternalId = properties.internalAbTestVariantId,
)
