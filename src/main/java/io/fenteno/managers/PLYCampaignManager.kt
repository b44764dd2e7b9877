/*
 * Decides whether campaigns attached to a published event may run, and runs the matching trigger's
 * actions. Control goes processEvent, then processTrigger, then isEligibleForCampaign, then
 * executeActions. Eligibility reads the stored campaign entity for each check and applies four
 * checks in a fixed order, logging the first one that fails. While a redemption is in progress,
 * incoming events are queued in deferredEvents instead of being evaluated, and drainDeferredEvents
 * later replays them through processEvent. Every access to that shared queue is synchronized on
 * the list itself.
 */
package io.fenteno.managers

import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.common.start
import io.fenteno.ext.ActionType
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.presentation.models.Action
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.ExposureUnit
import io.fenteno.models.FrequencyUnit
import io.fenteno.models.ImpressionUnit
import io.fenteno.models.PLYCampaign
import io.fenteno.models.PLYTrigger
import io.fenteno.storage.userData.PLYUserDataStorage
import kotlinx.coroutines.SupervisorJob
import java.util.Date

internal object PLYCampaignManager : PLYCoroutineScope, DefaultLifecycleObserver {

    /**
     * The lifecycle callbacks only delegate to the default observer behaviour and keep no state of
     * their own.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    /*
    Check for eligibility for a campaign

    @param campaign PLYCampaign to validate against
    @return Boolean indicating if the user is eligible for the campaign
     */
    fun isEligibleForCampaign(
        campaign: PLYCampaign,
        currentDate: Date = Date(),
    ): Boolean {
        // A campaign with no stored entity counts as never displayed, so displayCount starts at 0
        // and the impression cap cannot block it.
        val campaignEntity = PLYUserDataStorage.getCampaignEntity(campaign.publicId)
        val displayCount = campaignEntity?.displayCount ?: 0

        // The checks run in this order and stop at the first failure, so only one blocking reason
        // is logged per call.
        if (!isCampaignStatusActive(campaign, currentDate)) {
            return blockedBy(campaign.publicId, "not_active")
        }
        if (!isWithinExposureWindow(campaign, currentDate)) {
            return blockedBy(campaign.publicId, "exposure_window")
        }
        if (!isWithinImpressionCap(campaign, displayCount)) {
            return blockedBy(campaign.publicId, "impression_cap")
        }
        if (!isWithinFrequencyCap(campaign, currentDate)) {
            return blockedBy(campaign.publicId, "frequency_cap")
        }
        logDecision(level = LogLevel.INFO, message = "Campaign ${campaign.publicId} is eligible", reason = "eligible")
        return true
    }

    internal fun isCampaignStatusActive(campaign: PLYCampaign, currentDate: Date): Boolean {
        val startDate = campaign.startDate?.let { DateUtils.toDate(it) }
        val endDate = campaign.endDate?.let { DateUtils.toDate(it) }

        // A campaign with neither a start date nor an end date falls into the else branch and is
        // never active. The bounds are inclusive at both ends.
        return when {
            startDate != null && endDate != null -> startDate <= currentDate && currentDate <= endDate
            startDate == null && endDate != null -> currentDate <= endDate
            startDate != null && endDate == null -> startDate <= currentDate
            else -> false
        }
    }

    internal fun isWithinExposureWindow(campaign: PLYCampaign, currentDate: Date): Boolean {
        // Without a stored entity, a first display date or a configured window, there is nothing
        // to measure against, so the campaign is not blocked.
        val campaignEntity = PLYUserDataStorage.getCampaignEntity(campaign.publicId) ?: return true
        val firstDisplayDate = campaignEntity.firstDisplayDate?.let { DateUtils.toDate(it) } ?: return true
        val exposureWindow = campaign.exposureWindow ?: return true

        return when (exposureWindow.unit) {
            ExposureUnit.SECONDS -> {
                // The window value is in seconds and is turned into milliseconds. For example,
                // 3600 gives 3,600,000 ms, so display is allowed from the first display time up to
                // that time plus 3,600,000 ms, both ends inclusive.
                val duration = exposureWindow.value * 1000
                val endDate = firstDisplayDate.time + duration
                firstDisplayDate.time <= currentDate.time && currentDate.time <= endDate
            }
        }
    }

    internal fun isWithinFrequencyCap(campaign: PLYCampaign, currentDate: Date): Boolean {
        val campaignEntity = PLYUserDataStorage.getCampaignEntity(campaign.publicId) ?: return true
        val frequencyCap = campaign.frequencyCap ?: return true

        return when (frequencyCap.unit) {
            FrequencyUnit.APP_SESSIONS -> {
                val lastSessionNumber = campaignEntity.lastSessionNumber
                // This counts the sessions since the last display. For example, a cap of 3 with
                // lastSessionNumber 5 and 7 sessions so far gives a difference of 2, and 3 <= 2
                // fails, so the campaign is blocked.
                val difference = PLYSessionManager.numberOfAppSessions - lastSessionNumber
                frequencyCap.value <= difference
            }
            FrequencyUnit.SECONDS -> {
                campaignEntity.lastDisplayDate?.let { DateUtils.toDate(it) }?. let {
                    // Integer division truncates, so 1999 ms counts as 1 second. With a 60-second
                    // cap, a display 90 seconds ago passes. If there is no last display date, the
                    // result is true.
                    val difference = (currentDate.time - it.time) / 1000
                    frequencyCap.value <= difference
                } ?: true
            }
        }
    }

    internal fun isWithinImpressionCap(campaign: PLYCampaign, displayCount: Int): Boolean {
        val impressionCap = campaign.impressionCap ?: return true
        return when (impressionCap.unit) {
            ImpressionUnit.DISPLAYS -> {
                // The comparison is strict, so with a cap of 3 the third display is still allowed
                // at displayCount 2, and at displayCount 3 the campaign is blocked.
                displayCount < impressionCap.value
            }
        }
    }

    private fun logDecision(level: LogLevel, message: String, reason: String) {
        PLYLogger.log("[Campaigns] $message (reason=$reason).", logLevel = level)
    }

    /**
     * This logs the reason and always returns false, so each failing eligibility check can return
     * it directly.
     */
    private fun blockedBy(campaignId: String, reason: String): Boolean {
        logDecision(level = LogLevel.INFO, message = "Campaign $campaignId blocked", reason = reason)
        return false
    }

    internal fun handleCampaignDeeplink(event: PLYEvent, campaignIds: List<String>) {
        val isCustomEvent = event is PLYEvent.Custom
        // Only custom events carry custom properties. For any other event this is null.
        val customProperties = (event as? PLYEvent.Custom)?.customProperties

        PLYLogger.log("[Campaigns] Handling campaign for event ${event.name} (campaigns=${campaignIds.joinToString(",")}).", logLevel = LogLevel.INFO)
        // The URI path is trigger_custom_event or trigger_event, followed by the event name, and
        // PLYDeeplinkManager dispatches on it.
        val uriBuilder = Uri.Builder()
            .scheme("")
            .authority("ply")
            .appendPath(if (isCustomEvent) "trigger_custom_event" else "trigger_event")
            .appendPath(event.name)

        // The campaignIds query parameter is added only when at least one ID is present.
        if (campaignIds.isNotEmpty()) {
            uriBuilder.appendQueryParameter("campaignIds", campaignIds.joinToString(","))
        }

        PLYDeeplinkManager.handle(uriBuilder.build(), null, customProperties)
    }

    suspend fun executeActions(event: PLYEvent, actions: List<Action>, campaigns: List<PLYCampaign>) {
        // Every trigger_event action receives the IDs of all eligible campaigns. Actions run in
        // list order, one after another.
        val eligibleIds = campaigns.map { it.publicId }
        for (action in actions) {
            when (action.type) {
                ActionType.trigger_event -> handleCampaignDeeplink(event, eligibleIds)
                else -> action.start()
            }
        }
    }

    // region - redemption-aware event deferral

    /**
     * A trigger event received while a redemption was in progress, kept
     * with its triggers and campaigns so it can be replayed later.
     */
    class DeferredCampaignEvent(
        val event: PLYEvent,
        val triggers: List<PLYTrigger>,
        val campaigns: List<PLYCampaign>,
    )

    /** Hard cap on [deferredEvents]. */
    private const val MAX_DEFERRED_EVENTS = 50

    /**
     * This queue is shared by deferEvent, drainDeferredEvents and clearDeferredEvents, and each of
     * them reads or changes it only inside synchronized(deferredEvents).
     */
    internal val deferredEvents: MutableList<DeferredCampaignEvent> = mutableListOf()

    /**
     * A SupervisorJob keeps one failing child coroutine from cancelling its siblings.
     */
    override val job = SupervisorJob()

    /**
     * Drop every deferred campaign event without replaying it.
     */
    internal fun clearDeferredEvents() {
        synchronized(deferredEvents) {
            deferredEvents.clear()
        }
    }

    /**
     * Replay every event deferred during a redemption, re-evaluating each
     * one through [processEvent] as though freshly published.
     */
    suspend fun drainDeferredEvents() {
        val toDrain: List<DeferredCampaignEvent>
        // The queue is copied and cleared under the lock, and replay happens outside it. Kotlin
        // does not allow suspension points inside a synchronized block, and events that arrive
        // during replay can still be queued.
        synchronized(deferredEvents) {
            if (deferredEvents.isEmpty()) return
            toDrain = deferredEvents.toList()
            deferredEvents.clear()
        }
        PLYLogger.internalLog(
            "[Redemption] replaying ${toDrain.size} deferred campaign trigger event(s) after settle."
        )
        // If a redemption is still in progress during replay, processEvent defers each event again
        // instead of evaluating it.
        toDrain.forEach { processEvent(it.event, it.triggers, it.campaigns) }
    }

    suspend fun processEvent(event: PLYEvent, triggers: List<PLYTrigger>, campaigns: List<PLYCampaign>) {
        // Events received while a redemption is in progress are queued and
        // replayed by drainDeferredEvents().
        if (PLYManager.redemptionManager.isInProgress()) {
            deferEvent(event, triggers, campaigns)
            return
        }

        val isCustomEvent = event is PLYEvent.Custom
        // A trigger matches only when both its customEvent flag and its event name match, and the
        // first match in list order wins.
        val trigger = triggers.firstOrNull { it.customEvent == isCustomEvent && it.event == event.name }

        if (trigger == null) {
            logDecision(level = LogLevel.DEBUG, message = "Event ${event.name} has no matching trigger", reason = "no_trigger_match")
            return
        }

        // The privacy check runs only after a trigger has matched, so unmatched events are logged
        // as no_trigger_match rather than campaigns_disallowed.
        if (PLYManager.privacyManager.disallowCampaigns()) {
            logDecision(level = LogLevel.INFO, message = "Event ${event.name} blocked", reason = "campaigns_disallowed")
            return
        }

        PLYLogger.internalLog("Trigger matched for event: ${event.name}")
        processTrigger(event, trigger, campaigns)
    }

    suspend fun processTrigger(event: PLYEvent, trigger: PLYTrigger, campaigns: List<PLYCampaign>) {
        trigger.event ?: return
        // A campaign must be listed in the trigger's campaignIds and also pass the eligibility
        // checks at the current time.
        val eligibleCampaigns = campaigns
            .filter { trigger.campaignIds.contains(it.publicId) }
            .filter { isEligibleForCampaign(it) }

        if (eligibleCampaigns.isEmpty()) {
            logDecision(level = LogLevel.INFO, message = "No eligible campaign for event ${trigger.event}", reason = "no_eligible_campaign")
            return
        }

        executeActions(event, trigger.actions, eligibleCampaigns)
    }

    private fun deferEvent(event: PLYEvent, triggers: List<PLYTrigger>, campaigns: List<PLYCampaign>) {
        synchronized(deferredEvents) {
            // When the queue is full, the oldest deferred event is dropped.
            if (deferredEvents.size >= MAX_DEFERRED_EVENTS) {
                PLYLogger.internalLog(
                    "[Redemption] Campaign defer queue full ($MAX_DEFERRED_EVENTS); dropping oldest deferred event.",
                    level = LogLevel.WARN,
                )
                deferredEvents.removeAt(0)
            }
            deferredEvents.add(DeferredCampaignEvent(event, triggers, campaigns))
            PLYLogger.internalLog(
                "[Redemption] campaign trigger event '${event.name}' deferred during redemption (queue=${deferredEvents.size}).",
            )
            logDecision(
                level = if (event is PLYEvent.AppStarted) LogLevel.INFO else LogLevel.DEBUG,
                message = "Event ${event.name} deferred",
                reason = "redemption_pending",
            )
        }
    }

    // endregion
}
