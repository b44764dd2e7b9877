package io.fenteno.ext

/**
 * State of a store purchase: paid, waiting for payment, or any other state.
 */
enum class PLYPurchaseState {
    PURCHASED,
    PENDING,
    /**
     * GoogleStore skips UNKNOWN purchases and keeps PENDING ones without validating them.
     */
    UNKNOWN,
}
