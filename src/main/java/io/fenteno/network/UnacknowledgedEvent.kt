/*
 * Wraps a single event identifier in a kotlinx-serializable data class.
 */
package io.fenteno.network

import kotlinx.serialization.Serializable

@Serializable
data class UnacknowledgedEvent(val eventId: String)
