/*
 * Converts a presentation response into the domain Presentation model through an internal
 * extension function. It copies nearly every field as it is and fills defaults for a handful of
 * optional ones. It also adds a requestId that the response itself does not carry.
 */
package io.fenteno.network.dto

import io.fenteno.models.Presentation
import java.util.UUID

/**
 * Throws IllegalArgumentException when id is null, and that is the only field that rejects the
 * response. requestId is random on every call, so mapping the same response twice yields two
 * different ids.
 */
internal fun PresentationResponse.toDomain(): Presentation {
    // Only preview, version, height, isMarkdownEnabled and assetsToPrefetch get defaults here;
    // every other field keeps its value, including null. For example, a response with id "p1" and
    // nothing else maps to preview false, version 1, height 0, isMarkdownEnabled false and an
    // empty assetsToPrefetch list. Any explicit value from the response, such as version 3,
    // overrides its default. Changing a default here changes what callers see for every response
    // that omits that field.
    return Presentation(
        id = id ?: throw IllegalArgumentException("Presentation missing required field: id"),
        vendorId = this.vendorId,
        backgroundColor = this.backgroundColor,
        backgroundColors = this.backgroundColors,
        closeButtonColor = this.closeButtonColor,
        closeButtonColors = this.closeButtonColors,
        defaultPlanVendorId = this.defaultPlanVendorId,
        defaultPresentationVendorId = this.defaultPresentationVendorId,
        isCloseButtonVisible = this.isCloseButtonVisible,
        language = this.language,
        root = this.root,
        rootLandscape = this.rootLandscape,
        preview = this.preview ?: false,
        previewInfo = this.previewInfo,
        version = this.version ?: 1,
        height = this.height ?: 0,
        campaignId = this.campaignId,
        campaignVendorId = this.campaignVendorId,
        triggeringEvent = this.triggeringEvent,
        abTestId = this.abTestId,
        abTestVariantId = this.abTestVariantId,
        abTestVariantVendorId = this.abTestVariantVendorId,
        abTestVendorId = this.abTestVendorId,
        placementId = this.placementId,
        placementVendorId = this.placementVendorId,
        audienceId = this.audienceId,
        audienceVendorId = this.audienceVendorId,
        isFallback = this.isFallback,
        hasPaywall = this.hasPaywall,
        isClient = this.isClient,
        contentId = this.contentId,
        plans = this.plans,
        metadata = this.metadata,
        headerButton = this.headerButton,
        backButton = this.backButton,
        isMarkdownEnabled = this.isMarkdownEnabled ?: false,
        selects = this.selects,
        flow = this.flow,
        displayMode = this.displayMode,
        connections = this.connections,
        assetsToPrefetch = this.assetsToPrefetch ?: emptyList(),
        // Each mapped presentation gets a fresh random identifier
        requestId = UUID.randomUUID().toString()
    )
}
