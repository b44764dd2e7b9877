package io.fenteno.ext

import io.fenteno.models.PLYWebRedemptionResult

/**
 * Listener for web redemption prompt result
 *
 *
 * Once implemented and assigned with [FentenoBuilder.webRedemptionListener],
 * The [onRedemptionCompleted] method will
 * be responsible for handling success and failure of redemption prompt.
 *
 */
interface PLYWebRedemptionListener {
    /**
     * Triggered when either succeeded or failed to redeem a web user
     * with an [PLYWebRedemptionResult] param
     */
    fun onRedemptionCompleted(result: PLYWebRedemptionResult)
}
