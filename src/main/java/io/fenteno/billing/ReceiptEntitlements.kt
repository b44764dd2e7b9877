package io.fenteno.billing

import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.toSubscriptionData
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import kotlinx.coroutines.CoroutineScope

/**
 * Makes the subscriptions of a validated receipt the user's entitlements at once: they join the
 * stored active subscriptions, replacing those with the same id. Without purchases in the answer,
 * the stored subscriptions are read again.
 */
internal suspend fun refreshEntitlementsFromReceipt(scope: CoroutineScope, purchases: PLYPurchaseResponse?) {
    val received = purchases?.toSubscriptionData().orEmpty()
    // An answer with no subscriptions, or no answer at all, leaves the store untouched and reads
    // the stored subscriptions again instead.
    if (received.isEmpty()) {
        PLYLogger.d("Receipt validated without purchases; reloading the stored subscriptions.")
        PLYManager.getInternalUserSubscriptions()
        return
    }
    val receivedIds = received.mapNotNull { it.data.publicId }.toSet()
    // Stored subscriptions without a public id are always kept, and received ones without an id
    // are still added, so such entries can end up side by side.
    val kept = PLYUserSubscriptionsStorage.getActiveSubscriptions().filter { it.data.publicId !in receivedIds }
    PLYUserSubscriptionsStorage.setActiveSubscriptions(kept + received)
}
