package io.fenteno.managers

import android.app.Activity
import android.content.Context
import io.fenteno.billing.Store
import io.fenteno.billing.refreshEntitlementsFromReceipt
import io.fenteno.common.fentenoScope
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.State
import io.fenteno.ext.StoreType
import io.fenteno.google.toPLYError
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYStoreReceiptBody
import java.util.concurrent.atomic.AtomicReference

/**
 * Holds the billing stores the app configured and the store in use.
 */
internal object PLYStoreManager {

    /** Stores given to `Fenteno.Builder.stores`, in the app's order of preference. */
    @Volatile
    var stores: List<Store> = emptyList()

    /** The store in use: the first configured one that is available on this device. */
    @Volatile
    var store: Store? = null
        /**
         * Set only by checkAvailabilityOfInAppPurchase.
         */
        private set

    /** Type of the store in use; null while none is configured. */
    val storeType: StoreType?
        get() = (store ?: stores.firstOrNull())?.storeType

    /**
     * Content id of the presentation being displayed, sent with its purchase; kept across starts
     * by [PLYContentIdManager].
     */
    @Volatile
    var contentId: String? = null
        set(value) {
            field = value
            // Every assignment, null included, is handed to PLYContentIdManager.
            PLYContentIdManager.save(value)
        }

    /**
     * Picks the first configured store available on this device.
     *
     * Without any configured store there is nothing to check. When stores are configured but none
     * is available (or there is no context to ask them), throws [PLYError.BillingUnavailable].
     */
    @Throws(PLYError::class)
    suspend fun checkAvailabilityOfInAppPurchase(context: Context?) {
        // Returns before assigning, so store keeps whatever value it had.
        if (stores.isEmpty()) return
        val available = context?.let { ctx -> stores.firstOrNull { it.isAvailable(ctx) } }
        // Assigned even when null, so a failed check clears a store picked by an earlier one.
        store = available
        if (available == null) {
            PLYLogger.w("No billing store is available on this device: in-app purchases are disabled")
            throw PLYError.BillingUnavailable
        }
    }

    /** Page of the store where the user redeems a promo code. */
    const val promoCodeUrl: String = "https://play.google.com/redeem"

    /** Last state reported by the store or the web checkout; null before any. */
    @Volatile
    var state: State? = null
        private set

    /** Told how the purchase or restore in progress ends: null on success, else the error. */
    private val flowResultHandler = AtomicReference<((PLYError?) -> Unit)?>(null)

    /** Takes the handler of the flow in progress, so that only one caller tells it. */
    fun takeFlowResultHandler(): ((PLYError?) -> Unit)? = flowResultHandler.getAndSet(null)

    /**
     * Buys [plan] (with [offer] when given) through the store in use, else the first configured
     * one, which answers why it cannot; [onResult] gets null once it went through, or the error.
     * Without any configured store it fails with [PLYError.BillingUnavailable].
     */
    fun purchase(activity: Activity, plan: PLYPlan, offer: PLYPromoOffer?, onResult: (PLYError?) -> Unit) {
        // Falls back to the first configured store even when the check found none available, so
        // that store reports why it cannot buy.
        val current = store ?: stores.firstOrNull() ?: return onResult(PLYError.BillingUnavailable)
        // Set before the store starts, so a state it reports at once finds the handler. A new flow
        // replaces the handler of one still running, which then never hears back.
        flowResultHandler.set(onResult)
        current.purchase(activity, plan, offer)
    }

    /** Restores the user's purchases through the store in use; [onResult] as for [purchase]. */
    fun restore(onResult: (PLYError?) -> Unit) {
        val current = store ?: stores.firstOrNull() ?: return onResult(PLYError.BillingUnavailable)
        flowResultHandler.set(onResult)
        current.restore()
    }

    /**
     * Validates the receipt of the store purchase [token] with the backend (with the product, base
     * plan and offer bought, when known), a token kept until then; once validated, the
     * subscriptions it gives become the user's. Returns the refusal or network error, or null.
     */
    suspend fun validateReceipt(token: String, productId: String? = null, basePlanId: String? = null, offerId: String? = null): PLYError? {
        return try {
            val response = PLYManager.network {
                PLYManager.apiService.validateReceipt(PLYStoreReceiptBody(token, productId, basePlanId, offerId))
            }
            // A refused receipt is returned without touching the entitlements.
            if (!response.isSuccessful) return PLYError.Network(response.code(), response.errorBody()?.string())
            refreshEntitlementsFromReceipt(fentenoScope, response.body())
            null
        } catch (e: PLYError) {
            e
        }
    }

    /** Posts again the receipts of the tokens kept from earlier purchases; each validated one is dropped. */
    suspend fun validatePendingTokens() {
        for (token in PLYManager.billingHost.pendingTokens) {
            // A token whose validation fails stays kept for the next call.
            if (validateReceipt(token) == null) PLYManager.billingHost.removePendingToken(token)
        }
    }

    /** Records [state] and, when it ends the flow in progress, tells that flow's handler. */
    fun updateState(state: State) {
        this.state = state
        // Recorded here first, then published to the app's observers.
        Fenteno.mutableDataPurchase.value = state
        // takeFlowResultHandler clears the handler, so it runs at most once even when several
        // ending states arrive; other states leave it waiting.
        when (state) {
            is State.PurchaseComplete -> takeFlowResultHandler()?.invoke(null)
            is State.PurchaseFailed -> takeFlowResultHandler()?.invoke(state.error ?: PLYError.Unknown())
            is State.Error -> takeFlowResultHandler()?.invoke(state.toPLYError())
            else -> Unit
        }
    }
}
