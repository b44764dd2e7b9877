package io.fenteno.managers

import io.fenteno.ext.PLYEvent
import io.fenteno.storage.userData.PLYEventFacts

/**
 * Project a [PLYEvent] to its [PLYEventFacts] value.
 */
internal fun PLYEvent.toEventFacts(): PLYEventFacts = PLYEventFacts(
    eventName = name,
    displayedPresentation = properties.displayedPresentation,
    internalPresentationId = properties.internalPresentationId,
    placementId = properties.placementId,
    internalPlacementId = properties.internalPlacementId,
    audienceId = properties.audienceId,
    internalAudienceId = properties.internalAudienceId,
    campaignId = properties.campaignId,
    internalCampaignId = properties.internalCampaignId,
    abTestId = properties.abTestId,
    internalAbTestId = properties.internalAbTestId,
    abTestVariantId = properties.abTestVariantId,
    internalAbTestVariantId = properties.internalAbTestVariantId,
)
