package io.fenteno.managers

import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.Fenteno
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.RedemptionProperties
import io.fenteno.models.RedemptionPurchaseContext
import io.fenteno.network.AnalyticsService
import io.fenteno.network.EventDto
import io.fenteno.network.PLYAnalyticsRepository
import io.fenteno.network.PLYJsonProvider
import io.fenteno.storage.PLYEventStorage
import io.fenteno.storage.userData.PLYUserDataStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import io.fenteno.common.toJsonElement
import java.util.UUID

/**
 * Receives the SDK's events, hands each to the campaigns ([PLYCampaignManager]) while they are
 * allowed, and sends them to the tracking endpoint in batches: the events the
 * configuration names in `tracked_events`, and the custom events it names in
 * `tracked_custom_events`, each kind on its own [EventChannel]. A batch leaves when the backlog
 * reaches the channel's size, or at the channel's interval (in seconds), which grows up to its
 * maximum while sends fail or the queue stays empty. Events the endpoint does not acknowledge
 * stay queued and go again with the next batch.
 */
internal object PLYEventManager : PLYCoroutineScope {

    /**
     * With a SupervisorJob, a failing event coroutine or periodic task does not cancel the scope,
     * so the other tasks keep running.
     */
    override val job = SupervisorJob()

    /** Empty ticks after which a channel stops until the next event. */
    private const val MAX_EMPTY_TICKS = 3

    /**
     * The repository is built at the first send, not when the object loads.
     */
    private val analyticsRepository by lazy { PLYAnalyticsRepository(AnalyticsService) }

    /** One batch at a time, so that two sends never carry the same events. */
    private val sendMutex = Mutex()

    /**
     * Each channel has its own file, so clearing custom events leaves the other events queued.
     */
    internal val eventsChannel = EventChannel(
        id = "events",
        storageProvider = { PLYEventStorage("events.json", EventDto.serializer(), this) },
        batchMaxSizeProvider = { PLYManager.configuration.eventsBatchMaxSize },
        minIntervalProvider = { PLYManager.configuration.eventsBatchMinInterval },
        maxIntervalProvider = { PLYManager.configuration.eventsBatchMaxInterval },
        sendBatch = { events, retryCount, backlogSize, currentInterval, oldest ->
            analyticsRepository.sendEvents(events, retryCount, backlogSize, currentInterval, oldest)
        },
    )

    internal val customEventsChannel = EventChannel(
        id = "custom_events",
        storageProvider = { PLYEventStorage("custom_events.json", EventDto.serializer(), this) },
        batchMaxSizeProvider = { PLYManager.configuration.customEventsBatchMaxSize },
        minIntervalProvider = { PLYManager.configuration.customEventsBatchMinInterval },
        maxIntervalProvider = { PLYManager.configuration.customEventsBatchMaxInterval },
        sendBatch = { events, retryCount, backlogSize, currentInterval, oldest ->
            analyticsRepository.sendCustomEvents(events, retryCount, backlogSize, currentInterval, oldest)
        },
    )

    /**
     * Records [event] in the user data (custom event counters, closed presentations) and queues
     * it when the configuration tracks it.
     */
    fun newEvent(event: PLYEvent) {
        // The work runs on IO, so callers never wait on storage, campaign processing or sending.
        launch(Dispatchers.IO) {
            val isCustom = event is PLYEvent.Custom
            when (event) {
                is PLYEvent.Custom -> PLYUserDataStorage.onCustomEventTracked(event.name, DateUtils.getCurrentDate())
                is PLYEvent.PresentationClosed -> PLYUserDataStorage.onPresentationClosed(event.toEventFacts(), DateUtils.getCurrentDate())
                is PLYEvent.PresentationViewed -> {
                    PLYUserDataStorage.onPresentationDisplayed(event.toEventFacts(), DateUtils.getCurrentDate())
                    // only a presentation shown for a campaign carries a campaign id
                    if (event.properties.internalCampaignId != null) {
                        // A campaign display is counted in addition to the presentation display.
                        PLYUserDataStorage.onCampaignDisplayed(event.toEventFacts(), DateUtils.getCurrentDate())
                    }
                }
                else -> Unit
            }
            // Campaigns see every event before the tracking filter below, including events that
            // are never sent.
            if (Fenteno.allowCampaigns) {
                PLYCampaignManager.processEvent(event, PLYManager.configuration.triggers, PLYManager.configuration.campaigns)
            }

            // An event name missing from the configured list is dropped here; it is never queued.
            val tracked = if (isCustom) PLYManager.storage.trackedCustomEvents else PLYManager.storage.trackedEvents
            if (event.name !in tracked) {
                PLYLogger.internalLog("Event ${event.name} is not tracked")
                return@launch
            }
            // Only custom events are held back when analytics are disallowed; other tracked events
            // still queue.
            if (isCustom && PLYManager.privacyManager.disallowAnalytics()) {
                PLYLogger.internalLog("Custom event ${event.name} not sent: analytics are disallowed")
                return@launch
            }

            val channel = if (isCustom) customEventsChannel else eventsChannel
            // The event is stored before the size check. With a batch size of 10, the 10th queued
            // event sends a batch at once without waiting for the timer.
            channel.storage.add(event.toDto())
            if (channel.storage.size() >= channel.batchMaxSize) {
                flush(channel)
            }
            // This restarts the periodic task if it stopped after empty ticks.
            schedule(channel)
        }
    }

    /** Drops the custom events not sent yet and the custom event counters of the user data. */
    fun clearCustomEvents() {
        launch(Dispatchers.IO) {
            customEventsChannel.storage.clear()
            PLYUserDataStorage.clearCustomEventCounters()
        }
    }

    /** Starts the periodic send of [channel] unless it runs. */
    private fun schedule(channel: EventChannel) {
        // The lock keeps two concurrent events from each starting a periodic task. The launch
        // returns at once, so the lock is not held during sends.
        synchronized(channel) {
            if (channel.periodicTaskJob?.isActive == true) return
            // Every new task starts again from the minimum interval and a zero empty count.
            channel.currentInterval = channel.minInterval
            channel.consecutiveEmptyQueueCount = 0
            channel.periodicTaskJob = launch(Dispatchers.IO) {
                while (isActive) {
                    // The interval is in seconds; delay takes milliseconds.
                    delay(channel.currentInterval * 1000)
                    when (flush(channel)) {
                        true -> channel.currentInterval = channel.minInterval
                        // Failures back off by doubling. With min 10 and max 120 the waits go 10,
                        // 20, 40, 80, 120, 120.
                        false -> channel.currentInterval = (channel.currentInterval * 2).coerceAtMost(channel.maxInterval)
                        null -> {
                            channel.currentInterval = (channel.currentInterval * 2).coerceAtMost(channel.maxInterval)
                            // After three empty ticks in a row the task ends; the next tracked
                            // event starts a new one.
                            if (++channel.consecutiveEmptyQueueCount >= MAX_EMPTY_TICKS) break
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the oldest batch of [channel] and removes the events the endpoint acknowledged.
     * Returns whether the send succeeded, or null when nothing was queued.
     */
    internal suspend fun flush(channel: EventChannel): Boolean? = sendMutex.withLock {
        // The backlog is counted before the batch is taken, so the endpoint sees the full queue
        // size, this batch included.
        val backlogSize = channel.storage.size()
        val batch = channel.storage.first(channel.batchMaxSize)
        // Null is kept apart from false, so an empty queue counts toward stopping and a failure
        // does not.
        if (batch.isEmpty()) return@withLock null
        // Any flush that finds events resets the count, including one started by newEvent.
        channel.consecutiveEmptyQueueCount = 0

        val response = try {
            // The time of the first event of the batch is passed as the oldest.
            channel.sendBatch(batch, channel.retryCount, backlogSize, channel.currentInterval, batch.first().generatedAt)
        } catch (e: Exception) {
            PLYLogger.internalLog("Sending ${channel.id} failed", e, LogLevel.WARN)
            null
        }
        // A thrown exception and a non-success status are handled alike: nothing is removed, and
        // the whole batch goes again with a higher retry count.
        if (response == null || !response.isSuccessful) {
            response?.let { PLYLogger.internalLog("Sending ${channel.id} failed: HTTP ${it.code()}", level = LogLevel.WARN) }
            channel.retryCount++
            return@withLock false
        }

        // A missing body gives an empty set, so the whole batch counts as acknowledged.
        val unacknowledged = response.body()?.unacknowledgedEvents.orEmpty().map { it.eventId }.toSet()
        channel.storage.remove(batch.filter { it.eventId !in unacknowledged })
        // A partly acknowledged batch still counts as a retry for the next send.
        channel.retryCount = if (unacknowledged.isEmpty()) 0 else channel.retryCount + 1
        true
    }

    /**
     * Each event gets a fresh UUID, which is the id that acknowledgements refer to.
     */
    private fun PLYEvent.toDto(): EventDto {
        val values = mutableMapOf<String, JsonElement>()
        with(properties) {
            // Null properties are left out rather than sent as JSON null.
            listOf(
                "presentation_vendor_id" to displayedPresentation,
                "presentation_id" to internalPresentationId,
                "placement_vendor_id" to placementId,
                "placement_id" to internalPlacementId,
                "audience_vendor_id" to audienceId,
                "audience_id" to internalAudienceId,
                "campaign_vendor_id" to campaignId,
                "campaign_id" to internalCampaignId,
                "ab_test_vendor_id" to abTestId,
                "ab_test_id" to internalAbTestId,
                "ab_test_variant_vendor_id" to abTestVariantId,
                "ab_test_variant_id" to internalAbTestVariantId,
                "flow_id" to flowId,
                "content_id" to contentId,
            ).forEach { (key, value) -> value?.let { values[key] = JsonPrimitive(it) } }
            // Null extras are dropped. The redemption types go through their own serializers, and
            // other values through toJsonElement.
            extra.forEach { (key, value) ->
                when (value) {
                    null -> Unit
                    is RedemptionProperties ->
                        values[key] = PLYJsonProvider.json.encodeToJsonElement(RedemptionProperties.serializer(), value)
                    is RedemptionPurchaseContext ->
                        values[key] = PLYJsonProvider.json.encodeToJsonElement(RedemptionPurchaseContext.serializer(), value)
                    else -> (mapOf(key to value).toJsonElement() as JsonObject)[key]?.let { values[key] = it }
                }
            }
        }
        if (this is PLYEvent.Custom) {
            // This is set after the extras, so it replaces any extra stored under the same key.
            values["custom_properties"] = customProperties.toJsonElement()
        }
        return EventDto(
            eventId = UUID.randomUUID().toString(),
            eventName = name,
            generatedAt = DateUtils.getCurrentDate(),
            properties = JsonObject(values),
        )
    }
}
