package io.fenteno.billing.redemption

import io.fenteno.billing.ReceiptPollListener
import kotlinx.coroutines.CoroutineScope

/**
 * Polls a deferred redemption receipt ([receiptId]) to its terminal backend state, reporting it through
 * [ReceiptPollListener].
 *
 * @internal
 */
internal fun interface RedemptionReceiptPoller {
    /**
     * The caller supplies the scope, so any work the poller launches in it lives and is cancelled
     * with that scope.
     */
    suspend fun poll(receiptId: String, listener: ReceiptPollListener, scope: CoroutineScope)
}
