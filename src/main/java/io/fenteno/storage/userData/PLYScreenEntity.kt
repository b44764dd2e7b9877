/*
 * Keeps per-screen display and dismissal statistics in an immutable, serializable record, and
 * builds or updates it from event facts. The creating function starts a record that has already
 * counted one display. The updating function returns a changed copy chosen by event name and
 * leaves its input unchanged. Callers supply the current date string and the session count.
 */
package io.fenteno.storage.userData

import io.fenteno.internal.util.DateUtils
import kotlinx.serialization.Serializable

/**
 * Default dates are computed when each instance is built, so records made without them take the
 * current date.
 */
@Serializable
data class PLYScreenEntity(
    val vendorId: String,
    val internalId: String,
    val displayCount: Int = 0,
    val dismissCount: Int = 0,
    val firstDisplayDate: String = DateUtils.getCurrentDate(),
    val lastDisplayDate: String = DateUtils.getCurrentDate(),
    val firstDismissDate: String? = null,
    val lastDismissDate: String? = null,
    val lastSessionNumber: Int = 0,
    val convertedDates: List<String> = emptyList(),
    val campaigns: List<String> = emptyList(),
) {
    companion object {
        /**
         * Missing presentation ids become empty strings, and a present campaign id becomes the
         * only campaign entry.
         */
        internal fun newScreenEntityFromEvent(
            facts: PLYEventFacts,
            currentDate: String,
            appSessions: Int,
        ) = PLYScreenEntity(
            facts.displayedPresentation.orEmpty(),
            facts.internalPresentationId.orEmpty(),
            displayCount = 1,
            dismissCount = 0,
            firstDisplayDate = currentDate,
            lastDisplayDate = currentDate,
            firstDismissDate = null,
            lastDismissDate = null,
            lastSessionNumber = appSessions,
            convertedDates = emptyList(),
            campaigns = facts.internalCampaignId?.let { listOf(it) } ?: emptyList(),
        )

        /**
         * Only viewed and closed events change the record; any other name returns the same
         * instance.
         */
        internal fun updatedScreenEntityFromEvent(
            screen: PLYScreenEntity,
            facts: PLYEventFacts,
            currentDate: String,
            appSessions: Int,
        ) = when (facts.eventName) {
            "PRESENTATION_VIEWED" -> {
                val displayCount = screen.displayCount + 1
                // A campaign id that is already listed is dropped, so the list stays free of
                // duplicates: with [a], id a leaves it unchanged, and id b gives [a, b].
                var newCampaignId = facts.internalCampaignId
                if (newCampaignId != null) {
                    if (screen.campaigns.contains(newCampaignId)) newCampaignId = null
                }
                val campaigns = newCampaignId?.let { screen.campaigns + it }
                    ?: screen.campaigns
                screen.copy(
                    displayCount = displayCount,
                    lastDisplayDate = currentDate,
                    lastSessionNumber = appSessions,
                    campaigns = campaigns
                )
            }

            "PRESENTATION_CLOSED" -> {
                // The first dismiss date is set only on the first close; later closes move only
                // the last date and the count, not the session number.
                val dismissCount = screen.dismissCount + 1
                screen.copy(
                    dismissCount = dismissCount,
                    firstDismissDate = screen.firstDismissDate ?: currentDate,
                    lastDismissDate = currentDate
                )
            }

            else -> screen
        }
    }
}
