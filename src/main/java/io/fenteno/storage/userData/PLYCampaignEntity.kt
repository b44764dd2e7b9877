package io.fenteno.storage.userData

import kotlinx.serialization.Serializable

@Serializable
internal data class PLYCampaignEntity(
    /** vendor campaign ID */
    val vendorId: String,
    /** internal campaign ID */
    val internalCampaignId: String,
    /** total number of times the campaign was displayed */
    val displayCount: Int = 0,
    /** date of the first display */
    val firstDisplayDate: String? = null,
    /** date of the most recent display */
    val lastDisplayDate: String? = null,
    /** session count at the most recent display */
    val lastSessionNumber: Int = 0,
    /** placement IDs on which the campaign has been displayed */
    val placements: List<String> = emptyList()
) {
    companion object {
        /**
         * Creates a brand-new campaign entity from a first display event.
         */
        internal fun newCampaignEntityFromEvent(
            facts: PLYEventFacts,
            currentDate: String,
            appSessions: Int
        ): PLYCampaignEntity {
            // Missing IDs are stored as empty strings rather than rejected, so entities may carry
            // "" IDs.
            val vendorId = facts.campaignId ?: ""
            val internalId = facts.internalCampaignId ?: ""
            // Starts with one placement, or none when the event has no placement ID.
            val events = facts.placementId?.let { listOf(it) } ?: emptyList()
            return PLYCampaignEntity(
                vendorId = vendorId,
                internalCampaignId = internalId,
                displayCount = 1,
                firstDisplayDate = currentDate,
                lastDisplayDate = currentDate,
                lastSessionNumber = appSessions,
                placements = events
            )
        }

        /**
         * Returns an updated copy of the campaign with a new display added.
         */
        internal fun updatedCampaignEntityFromEvent(
            campaign: PLYCampaignEntity,
            facts: PLYEventFacts,
            currentDate: String,
            appSessions: Int
        ): PLYCampaignEntity {
            // Counts every display, including repeats on a known placement, e.g. 3 becomes 4.
            val newDisplayCount = campaign.displayCount + 1
            // Placements: include new one only if not already present
            val filteredNewPlacement = facts.placementId?.takeIf { it !in campaign.placements }
            // A null placementId also leaves the list unchanged; new entries are appended, keeping
            // first-seen order, e.g. ["a"] plus "b" gives ["a","b"], while "a" again gives ["a"].
            val updatedPlacements = if (filteredNewPlacement != null) {
                campaign.placements + filteredNewPlacement
            } else {
                campaign.placements
            }
            // copy() leaves firstDisplayDate and both IDs untouched, so only the first display
            // ever sets them.
            return campaign.copy(
                displayCount = newDisplayCount,
                lastDisplayDate = currentDate,
                lastSessionNumber = appSessions,
                placements = updatedPlacements
            )
        }
    }
}
