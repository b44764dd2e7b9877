/*
 * Derives read-only summaries from a PLYUserData's screens, campaigns, custom events and
 * placements, recomputing them on every access. Dates are compared as strings, so "latest" means
 * the lexicographically greatest value, which matches chronological order only if all dates share
 * one sortable format. Each finder returns null when its map is empty or no entry qualifies. On a
 * tie, it keeps the first maximal entry in iteration order.
 */
package io.fenteno.storage.userData

internal val PLYUserData.lastPresentationConverted: PLYScreenEntity?
    get() {
        // Only each screen's final convertedDates element is compared, so the list is assumed
        // chronological. The filter guarantees the empty-string fallback is never reached.
        return this.screens.values
            .filter { it.convertedDates.isNotEmpty() }
            .maxByOrNull { it.convertedDates.lastOrNull() ?: "" }
    }

internal val PLYUserData.lastPresentationConvertedAt: String?
    get() {
        return this.lastPresentationConverted?.convertedDates?.lastOrNull()
    }

internal val PLYUserData.lastPresentationDismissed: PLYScreenEntity?
    get() {
        // Screens never dismissed are dropped first, so the null fallback to "" never competes.
        return this.screens.values
            .filter { it.lastDismissDate != null }
            .maxByOrNull { it.lastDismissDate ?: "" }
    }

internal val PLYUserData.lastPresentationDismissedAt: String?
    get() {
        return this.lastPresentationDismissed?.lastDismissDate
    }

internal val PLYUserData.lastPresentationDisplayed: PLYScreenEntity?
    get() {
        return this.screens.values.maxByOrNull { it.lastDisplayDate }
    }

internal val PLYUserData.lastPresentationDisplayedAt: String?
    get() {
        return this.lastPresentationDisplayed?.lastDisplayDate
    }

internal val PLYUserData.numberOfPresentationsDismissed: Int
    get() {
        // Sums across all screens, giving 0 for an empty map; for example, counts 2 and 3 give 5.
        return this.screens.map { it.value.dismissCount }.sum()
    }

internal val PLYUserData.numberOfPresentationsDisplayed: Int
    get() {
        return this.screens.map { it.value.displayCount }.sum()
    }

internal val PLYUserData.campaignsDisplayCounts: Map<String, Int>
    get() {
        return this.campaigns.mapValues { it.value.displayCount }
    }

internal val PLYUserData.campaignsFirstDisplayDates: Map<String, String>
    get() {
        // Campaigns whose firstDisplayDate is null are left out rather than kept with a null
        // value, unlike campaignsLastDisplayDates.
        return this.campaigns.mapValues { it.value.firstDisplayDate }.mapNotNull { if (it.value == null) null else it.key to it.value!! }.associateBy({ it.first }, { it.second })
    }

internal val PLYUserData.campaignsLastDisplayDates: Map<String, String?>
    get() {
        return this.campaigns.mapValues { it.value.lastDisplayDate }
    }

internal val PLYUserData.campaignsLastDisplayedSessionNumbers: Map<String, Int>
    get() {
        return this.campaigns.mapValues { it.value.lastSessionNumber }
    }

internal val PLYUserData.customEventsLastTrackedDates: Map<String, String?>
    get() {
        return this.customEvents.mapValues { it.value.lastTrackedDate }
    }

internal val PLYUserData.customEventsTrackedCounts: Map<String, Int>
    get() {
        return this.customEvents.mapValues { it.value.trackedCount }
    }

internal val PLYUserData.lastPlacementConverted: String?
    get() {
        // The filter makes the later non-null assertion in the selector hold.
        val entity: PLYPlacementEntity? = this.placements.values
            .filter { it.lastConversionDate != null }
            .maxByOrNull { it.lastConversionDate!! }

        return entity?.internalId
    }

internal val PLYUserData.lastPlacementDisplayed: String?
    get() {
        // Every placement competes here, with no filter, and only the winner's internalId is
        // returned.
        val entity: PLYPlacementEntity? = this.placements.values
            .maxByOrNull { it.lastDisplayDate }

        return entity?.internalId
    }
