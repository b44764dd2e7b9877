package io.fenteno.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * An event as the tracking endpoint receives it. [eventId] is what the endpoint names in its
 * `unacknowledged_events`; [generatedAt] is an ISO 8601 date.
 */
@Serializable
internal data class EventDto(
    val eventId: String,
    val eventName: String,
    val generatedAt: String,
    val properties: JsonObject = JsonObject(emptyMap()),
)

/**
 * Body of a batch sent to the tracking endpoint.
 */
@Serializable
internal data class EventBody(val events: List<EventDto>)
