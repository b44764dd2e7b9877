/*
 * Describes a kotlinx.serialization body of optional identifiers, attribute maps and triggering
 * event details. Every field is nullable and defaults to null, so a caller fills only the values
 * it has. Each JSON key is the snake_case name given by its SerialName.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Attribute maps hold raw JsonElement values, so an entry may be any JSON type or null without a
 * dedicated class.
 */
@Serializable
internal data class PLYWebCheckoutReceiptBody(
    @SerialName("ab_test_id") val abTestId: String? = null,
    @SerialName("ab_test_variant_id") val abTestVariantId: String? = null,
    @SerialName("presentation_id") val presentationId: String? = null,
    @SerialName("placement_id") val placementId: String? = null,
    @SerialName("campaign_id") val campaignId: String? = null,
    @SerialName("flow_id") val flowId: String? = null,
    @SerialName("step_id") val stepId: String? = null,
    @SerialName("content_id") val contentId: String? = null,
    @SerialName("audience_id") val audienceId: String? = null,
    @SerialName("built_in_attributes") val builtInAttributes: Map<String, JsonElement?>? = null,
    @SerialName("custom_attributes") val customAttributes: Map<String, JsonElement?>? = null,
    @SerialName("triggering_event_type") val triggeringEventType: String? = null,
    @SerialName("triggering_event_name") val triggeringEventName: String? = null
)
