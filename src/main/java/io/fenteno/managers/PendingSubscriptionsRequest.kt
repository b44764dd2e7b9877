/*
 * Holds a suspended subscriptions request so it can be dropped later: abandon cancels the waiting
 * continuation and reports its telemetry span as abandoned.
 */
package io.fenteno.managers

import io.fenteno.telemetry.OperationHandle
import kotlinx.coroutines.CancellableContinuation

class PendingSubscriptionsRequest(
    val userId: String?,
    val response: CancellableContinuation<*>,
    val span: OperationHandle? = null,
) {
    fun abandon() {
        response.cancel()
        PLYManager.telemetryController.operationAbandon(span)
    }
}
