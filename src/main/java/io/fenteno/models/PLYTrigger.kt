/*
 * Serializable trigger pairing an optional event name with actions and campaign ids.
 */
package io.fenteno.models

import io.fenteno.internal.presentation.models.Action
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to defaults: null event, empty lists, customEvent false.
 */
@Serializable
data class PLYTrigger(
    val event: String? = null,
    val actions: List<Action> = listOf(),
    @SerialName("campaigns") val campaignIds: List<String> = listOf(),
    @SerialName("custom_event") val customEvent: Boolean = false
)
