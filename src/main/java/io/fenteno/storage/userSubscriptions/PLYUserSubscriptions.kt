/*
 * Holds a user's subscriptions as separate mutable expired and active lists, serializable with
 * kotlinx.serialization.
 */
package io.fenteno.storage.userSubscriptions

import io.fenteno.models.PLYSubscriptionData
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Defaults let decoding succeed when fields are absent.
 */
@Serializable
internal data class PLYUserSubscriptions(
    val expiredSubscriptions: MutableList<PLYSubscriptionData> = mutableListOf(),
    val activeSubscriptions: MutableList<PLYSubscriptionData> = mutableListOf(),
    var allSubscriptionsRetrievedFromNetwork: Boolean? = null,
) {
    /**
     * Transient, so never serialized; decoded instances start false.
     */
    @Transient
    var expiredMayBeTruncated: Boolean = false
}
