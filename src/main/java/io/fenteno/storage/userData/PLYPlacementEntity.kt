/*
 * Keeps one placement's display history as a serializable value: how many times it was displayed
 * and dismissed, when it was last displayed, and which audience, screen and campaign ids went with
 * it. The companion builds a first record from an event's facts, and later events give back an
 * updated copy instead of changing the record, so callers must keep the returned instance.
 */
package io.fenteno.storage.userData

import io.fenteno.internal.util.DateUtils
import kotlinx.serialization.Serializable

/**
 * When kotlinx.serialization reads a record that lacks a field, the declared default is used, so a
 * missing lastDisplayDate takes the date at the time of reading.
 */
@Serializable
internal data class PLYPlacementEntity(
    val vendorId: String,
    val internalId: String,
    val displayCount: Int = 0,
    val dismissCount: Int = 0,
    val lastDisplayDate: String = DateUtils.getCurrentDate(),
    val lastConversionDate: String? = null,
    val audiences: List<String> = emptyList(),
    val abTests: List<PLYABTestEntity> = emptyList(),
    val screens: List<String> = emptyList(),
    val campaigns: List<String> = emptyList(),
) {
    companion object {
        /**
         * Starts the record at one display and no dismissals. A null placementId or
         * internalPlacementId becomes an empty string, and a null optional id leaves its list
         * empty: a null campaign id with audience "x" gives audiences ["x"] and campaigns [].
         */
        internal fun newPlacementEntityFromEvent(facts: PLYEventFacts, currentDate: String): PLYPlacementEntity {
            return PLYPlacementEntity(
                vendorId = facts.placementId ?: "",
                internalId = facts.internalPlacementId ?: "",
                displayCount = 1,
                dismissCount = 0,
                lastDisplayDate = currentDate,
                lastConversionDate = null,
                audiences = facts.internalAudienceId?.let { listOf(it) } ?: emptyList(),
                abTests = emptyList(),
                screens = facts.internalPresentationId?.let { listOf(it) } ?: emptyList(),
                campaigns = facts.internalCampaignId?.let { listOf(it) } ?: emptyList(),
            )
        }

        // Views bump the display count and record new screens, campaigns and audiences; closes bump the dismiss count.
        internal fun updatedPlacementEntityFromEvent(placement: PLYPlacementEntity, facts: PLYEventFacts, currentDate: String): PLYPlacementEntity {
            // Any event name other than these two returns the same instance with nothing changed.
            return when (facts.eventName) {
                "PRESENTATION_VIEWED" -> {
                    val newDisplayCount = placement.displayCount + 1
                    // Lists hold internal ids, as at creation, and stay duplicate-free in first-seen
                    // order: screens ["a"] plus "a" stays ["a"], plus "b" gives ["a", "b"]. A null
                    // value adds nothing.
                    val newScreens = if (facts.internalPresentationId != null && !placement.screens.contains(facts.internalPresentationId)) {
                        placement.screens + facts.internalPresentationId
                    } else {
                        placement.screens
                    }
                    val newCampaigns = if (facts.internalCampaignId != null && !placement.campaigns.contains(facts.internalCampaignId)) {
                        placement.campaigns + facts.internalCampaignId
                    } else {
                        placement.campaigns
                    }
                    val newAudiences = if (facts.internalAudienceId != null && !placement.audiences.contains(facts.internalAudienceId)) {
                        placement.audiences + facts.internalAudienceId
                    } else {
                        placement.audiences
                    }

                    // abTests and lastConversionDate are carried over as they were.
                    placement.copy(
                        displayCount = newDisplayCount,
                        lastDisplayDate = currentDate,
                        audiences = newAudiences,
                        abTests = placement.abTests,
                        screens = newScreens,
                        campaigns = newCampaigns
                    )
                }
                "PRESENTATION_CLOSED" -> {
                    // A close changes only the dismiss count: 2 becomes 3, and the date and the id
                    // lists keep their values.
                    val newDismissCount = placement.dismissCount + 1
                    placement.copy(dismissCount = newDismissCount)
                }
                else -> placement
            }

        }
    }
}
