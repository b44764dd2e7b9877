/*
 * Serializable record of a custom event's tracked count and last tracked date.
 */
package io.fenteno.storage.userData

import kotlinx.serialization.Serializable

@Serializable
data class CustomEventEntity(
    val name: String,
    val trackedCount: Int = 0,
    val lastTrackedDate: String? = null
)
