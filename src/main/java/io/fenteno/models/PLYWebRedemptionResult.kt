package io.fenteno.models

/**
 * Outcome of a web redemption: either a [Success] carrying the redemption
 * context or a [Failure] carrying the error details.
 */
sealed class PLYWebRedemptionResult {
    /**
     * Success may carry a null context, so callers cannot assume redemption details exist; replay
     * is passed through unchanged.
     */
    data class Success(
        val context: PLYWebRedemptionContext?,
        val replay: Boolean,
    ) : PLYWebRedemptionResult()

    /**
     * Both fields are nullable, so a failure can arrive with no code or message.
     */
    data class Failure(
        val errorCode: String?,
        val errorMessage: String?,
    ) : PLYWebRedemptionResult()
}
