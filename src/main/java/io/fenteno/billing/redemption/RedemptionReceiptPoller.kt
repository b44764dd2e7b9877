package io.fenteno.billing.redemption

import io.fenteno.billing.ReceiptPollEngine
import io.fenteno.billing.ReceiptPollListener
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYWebCheckoutProvider
import java.util.concurrent.TimeUnit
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

/**
 * Polls the receipt through [ReceiptPollEngine] at the receipt polling frequency and timeout of
 * the configuration (the web checkout ones: a redeemed purchase is a web purchase).
 */
internal class DefaultRedemptionReceiptPoller : RedemptionReceiptPoller {
    override suspend fun poll(receiptId: String, listener: ReceiptPollListener, scope: CoroutineScope) {
        val configuration = PLYManager.configuration
        // The configuration gives milliseconds; the engine polls every whole second count, as
        // many times as fit in the timeout.
        val frequencySeconds = TimeUnit.MILLISECONDS.toSeconds(configuration.webCheckoutReceiptStatusPollingFrequency).toInt().coerceAtLeast(1)
        ReceiptPollEngine(
            frequencySeconds = frequencySeconds,
            timeoutRetries = configuration.webCheckoutReceiptValidationTimeout / TimeUnit.SECONDS.toMillis(frequencySeconds.toLong()),
            checkReceipt = {
                PLYManager.network {
                    PLYManager.apiService.checkReceipt(receiptId, PLYWebCheckoutProvider.STRIPE.value)
                }
            },
            listener = listener,
        ).poll(scope)
    }
}
