package io.fenteno.ext

import io.fenteno.models.PLYError

/**
 * Progress of a purchase through the store or a web checkout, reported to
 * [io.fenteno.managers.PLYStoreManager.updateState].
 */
sealed class State {
    /** The store answered with the billing response code [errorCode]. */
    data class Error(val errorCode: Int) : State()

    /** The purchase (or restore) went through and its receipt was validated. */
    class PurchaseComplete : State()

    /** The purchase failed with [error]. */
    object PurchaseFailed : State() {
        /**
         * One shared instance, so each failure overwrites error. It is set right before each
         * updateState with PurchaseFailed.
         */
        var error: PLYError? = null
    }

    /** A web checkout was paid and its receipt is being sent to the store. */
    object WebCheckoutTransmitting : State()

    /** A web checkout page of [provider] was opened at [url] with the client reference [refId]. */
    data class WebCheckoutStarted(val provider: String, val refId: String, val url: String) : State()
}
