/*
 * Receives receipt-status callbacks from ReceiptPollEngine on the main dispatcher; every callback
 * except onTransmitting ends polling, and onTimeout fires only after all retries run out.
 */
package io.fenteno.billing

import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import kotlinx.coroutines.CoroutineScope

interface ReceiptPollListener {
    suspend fun onTransmitting(receipt: PLYReceipt)
    /**
     * The scope is the engine's main-dispatcher withContext scope, and purchases may be null.
     */
    suspend fun onCompleted(scope: CoroutineScope, receipt: PLYReceipt, purchases: PLYPurchaseResponse?)
    suspend fun onPending(receipt: PLYReceipt)
    suspend fun onFailed(receipt: PLYReceipt)
    suspend fun onAbsent(receipt: PLYReceipt)
    suspend fun onTimeout()
}
