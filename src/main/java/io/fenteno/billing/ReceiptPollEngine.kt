package io.fenteno.billing

import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Polls the Fenteno backend for a receipt's validation status.
 *
 * State handling:
 * - TRANSMITTING: not terminal, keep polling
 * - VERIFYING: not terminal, keep polling
 * - PENDING: terminal
 * - COMPLETED: terminal
 * - FAILED: terminal
 * - null/unknown: terminal
 */
class ReceiptPollEngine(
    private val frequencySeconds: Int,
    private val timeoutRetries: Long,
    private val checkReceipt: suspend () -> Response<PLYReceiptResponse>,
    private val listener: ReceiptPollListener,
    private val awaitForeground: suspend () -> Unit = {},
) {

    /** Run the poll loop on [scope]. Suspends until terminal state or timeout. */
    suspend fun poll(scope: CoroutineScope) {
        var retriesLeft = timeoutRetries

        while (scope.isActive && retriesLeft > 0L) {
            // The wait comes before each check, so the first check lands one interval in. The
            // total budget is frequencySeconds × timeoutRetries; for example, 5 s × 12 gives about
            // 60 s.
            delay(TimeUnit.SECONDS.toMillis(frequencySeconds.toLong()))
            // A retry is spent before waiting for the foreground, so time in the background does
            // not add retries.
            retriesLeft -= 1L
            awaitForeground()

            val apiResponse = checkReceipt()
            val isTerminal = withContext(Dispatchers.Main) {
                val data = apiResponse.body()
                // A failed call or a missing receipt is not terminal. It only uses up one retry.
                if (!apiResponse.isSuccessful || data == null || data.receipt == null) {
                    return@withContext false
                }
                dispatch(this, data.receipt, data.purchases)
            }
            if (isTerminal) return
        }

        // onTimeout fires only when retries run out. Cancellation with retries left is silent. A
        // start of 0 times out without any check, and a negative start never calls back.
        if (retriesLeft == 0L) {
            withContext(Dispatchers.Main) {
                listener.onTimeout()
            }
        }
    }

    /** Returns `true` if the poll loop should stop (terminal state reached). */
    private suspend fun dispatch(
        scope: CoroutineScope,
        receipt: PLYReceipt,
        purchases: PLYPurchaseResponse?,
    ): Boolean {
        return when (receipt.validationStatus) {
            PLYReceiptStatus.TRANSMITTING -> {
                listener.onTransmitting(receipt)
                false // keep polling
            }
            PLYReceiptStatus.VERIFYING -> false // keep polling, no UI
            PLYReceiptStatus.COMPLETED -> {
                listener.onCompleted(scope, receipt, purchases)
                true
            }
            PLYReceiptStatus.PENDING -> {
                listener.onPending(receipt)
                true
            }
            PLYReceiptStatus.FAILED -> {
                listener.onFailed(receipt)
                true
            }
            else -> {
                listener.onAbsent(receipt)
                true
            }
        }
    }
}
