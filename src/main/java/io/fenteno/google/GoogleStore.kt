/*
 * Runs Play Billing purchases and restores as coroutines in fentenoScope. Each one connects a
 * single shared BillingClient, queries the store, and reports through PLYStoreManager.updateState.
 * The purchasing field carries the plan and offer from purchase() to the listener callback
 * onPurchasesUpdated. From there, validate() uses it to validate each receipt with the backend,
 * then acknowledges the purchase and removes its pending token. restore() clears that field first,
 * so restored receipts are sent without a plan.
 */
package io.fenteno.google

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import io.fenteno.billing.Store
import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYPurchaseState
import io.fenteno.ext.State
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPlanUpdatePolicy
import io.fenteno.models.PLYPromoOffer
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The Google Play store, over the Play Billing library: the app hands it to the SDK with
 * `stores(listOf(GoogleStore()))`. Each step ends in [PLYStoreManager.updateState]: a billing
 * response code other than OK as [State.Error]. A paid purchase, or one that a restore returns, is
 * validated with the backend (see [validate]) before it ends as [State.PurchaseComplete].
 */
public class GoogleStore : Store {

    override val storeType: StoreType = StoreType.GOOGLE_PLAY_STORE

    /**
     * Built on first use by client() and reused for every later call.
     */
    @Volatile
    private var client: BillingClient? = null

    /** The plan and offer id of the purchase flow in progress, sent with its receipt. */
    @Volatile
    private var purchasing: Pair<PLYPlan, String?>? = null

    /**
     * Double-checked locking: a second check inside synchronized keeps two threads from each
     * building a client.
     */
    private fun client(context: Context): BillingClient = client ?: synchronized(this) {
        // The application context is used so the client does not hold on to the purchasing
        // activity. Its listener routes every purchase update to onPurchasesUpdated.
        client ?: BillingClient.newBuilder(context.applicationContext)
            .setListener { result, purchases -> onPurchasesUpdated(result, purchases) }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
            .also { client = it }
    }

    /**
     * The connected client. A lost connection is retried with [RetryPolicy]; a setup that does
     * not answer OK throws [BillingConnectionException] with its response code.
     */
    private suspend fun connect(context: Context): BillingClient {
        val billing = client(context)
        if (billing.isReady) return billing
        // Suspends until the first setup answer. The listener is handed to startConnection again
        // on every retry.
        val result = suspendCancellableCoroutine<BillingResult> { continuation ->
            billing.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // After a successful setup, the retry schedule is stopped and its counter
                    // reset, so the next disconnection starts backing off from the beginning.
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        RetryPolicy.cancelConnectionRetryPolicy()
                        RetryPolicy.resetConnectionRetryPolicyCounter()
                    }
                    // A setup triggered by a retry calls back on a continuation that has already
                    // resumed; this check keeps it from being resumed twice.
                    if (continuation.isActive) continuation.resume(result)
                }

                override fun onBillingServiceDisconnected() {
                    RetryPolicy.connectionRetryPolicy { billing.startConnection(this) }
                }
            })
        }
        // Any setup code other than OK, such as BILLING_UNAVAILABLE, becomes the exception that
        // the callers turn into State.Error or false.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            throw BillingConnectionException(result.responseCode, result.debugMessage)
        }
        return billing
    }

    /**
     * Only a failed connection maps to false; any other exception reaches the caller.
     */
    override suspend fun isAvailable(context: Context): Boolean = try {
        connect(context)
        true
    } catch (e: BillingConnectionException) {
        false
    }

    override fun purchase(activity: Activity, plan: PLYPlan, offer: PLYPromoOffer?) {
        fentenoScope.launch {
            try {
                val billing = connect(activity)
                val response = queryProductDetails(billing, plan)
                // A failed product query ends the flow with the store's own code, before any
                // billing UI is shown.
                if (response.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    return@launch PLYStoreManager.updateState(State.Error(response.billingResult.responseCode))
                }
                val product = response.queryResult.productDetailsList.findProductForPlan(plan)
                    ?: return@launch PLYStoreManager.updateState(State.Error(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE))
                // Only offers of the chosen base plan are kept.
                val offers = product.subscriptionOfferDetails.orEmpty().filter { it.basePlanId == plan.basePlanId }
                val held = heldPurchase(billing, plan, product)
                // Offer choice: the offer whose id matches the promo's store offer id, otherwise
                // the base plan's own offer, whose offerId is null. With no promo both lookups
                // select that base offer.
                val parameters = PurchaseParameters(
                    activity = activity,
                    offer = offers.firstOrNull { it.offerId == offer?.storeOfferId } ?: offers.firstOrNull { it.offerId == null },
                    productDetails = product,
                    previousPurchase = held?.first,
                    previousPurchaseToken = held?.first?.purchaseToken,
                    prorationMode = held?.second,
                )
                // Set before the billing UI opens, because the result arrives later in
                // onPurchasesUpdated, which reads it through validate.
                purchasing = plan to parameters.offer?.offerId
                val result = billing.launchBillingFlow(parameters.activity, parameters.toBillingFlowParams())
                // Only a failed launch is reported here; a successful launch waits for the
                // listener.
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    PLYStoreManager.updateState(State.Error(result.responseCode))
                }
            } catch (e: BillingConnectionException) {
                PLYStoreManager.updateState(State.Error(e.responseCode))
            }
        }
    }

    override fun restore() {
        fentenoScope.launch {
            try {
                val billing = connect(PLYManager.billingHost.requireContext())
                val purchases = mutableListOf<Purchase>()
                // Subscriptions are queried first, then one-time products. The first answer that
                // is not OK ends the restore with that code.
                for (type in listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)) {
                    val response = queryPurchases(billing, type)
                    if (response.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        return@launch PLYStoreManager.updateState(State.Error(response.billingResult.responseCode))
                    }
                    purchases += response.purchasesList
                }
                if (purchases.isEmpty()) {
                    // An OK answer with no purchases of either type is reported as a failure.
                    PLYStoreManager.updateState(State.PurchaseFailed.apply { error = PLYError.Application("No purchase to restore") })
                } else {
                    // Cleared so restored receipts are sent with no plan or offer id.
                    purchasing = null
                    validate(purchases)
                }
            } catch (e: BillingConnectionException) {
                PLYStoreManager.updateState(State.Error(e.responseCode))
            }
        }
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // A purchase the user cancels arrives here with a non-OK code and ends as State.Error.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            PLYStoreManager.updateState(State.Error(result.responseCode))
        } else {
            validate(purchases.orEmpty())
        }
    }

    /**
     * Validates the receipts of the paid [purchases] with the backend (a PENDING one keeps its
     * token for a later validation and does not complete). Once all are validated, each is
     * acknowledged when it isn't yet, its token is dropped and the flow ends as
     * [State.PurchaseComplete]; a refusal or a network error ends it as [State.PurchaseFailed],
     * and the token stays kept.
     */
    private fun validate(purchases: List<Purchase>) {
        // also returns the old value before it is cleared, so this flow's plan is captured before
        // the coroutine starts.
        val bought = purchasing.also { purchasing = null }
        fentenoScope.launch {
            var validated = false
            // Purchases in the UNKNOWN state are skipped entirely, and their tokens are not saved.
            for (purchase in purchases.filter { it.toPLYPurchaseState() != PLYPurchaseState.UNKNOWN }) {
                val token = purchase.purchaseToken
                // The token is saved before validation, so it is still kept if validation fails or
                // the process stops.
                PLYManager.billingHost.savePendingToken(token)
                // A PENDING purchase stops here, with its token saved for a later validation.
                if (purchase.toPLYPurchaseState() == PLYPurchaseState.PENDING) continue
                // The plan is attached only when this purchase's products include its store
                // product id; otherwise both the base plan and the offer are sent as null.
                val plan = bought?.first?.takeIf { it.store_product_id in purchase.products }
                val error = PLYStoreManager.validateReceipt(token, purchase.products.firstOrNull(), plan?.basePlanId, bought?.second.takeIf { plan != null })
                // The first refusal ends the whole flow. Purchases later in the list are not
                // validated, while earlier ones have already been acknowledged.
                if (error != null) return@launch PLYStoreManager.updateState(State.PurchaseFailed.apply { this.error = error })
                if (!purchase.isAcknowledged) acknowledge(token)
                PLYManager.billingHost.removePendingToken(token)
                validated = true
            }
            // validated stays false when the list is empty or every purchase is PENDING. For
            // example, a single PENDING purchase saves its token and then ends as PurchaseFailed.
            PLYStoreManager.updateState(
                if (validated) State.PurchaseComplete()
                else State.PurchaseFailed.apply { error = PLYError.Application("The purchase could not be validated") },
            )
        }
    }

    /** Acknowledges the purchase [token] to the store, which refunds a purchase left unacknowledged. */
    private suspend fun acknowledge(token: String) {
        try {
            val billing = connect(PLYManager.billingHost.requireContext())
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()
            suspendCancellableCoroutine<BillingResult> { continuation ->
                billing.acknowledgePurchase(params) { result -> continuation.resume(result) }
            }
        } catch (e: BillingConnectionException) {
            // A failed connection is only logged; the token has already been removed by the time
            // this returns.
            PLYLogger.e("Purchase not acknowledged: billing response ${e.responseCode}")
        }
    }

    /**
     * The store purchase of another plan of [plan]'s product that the user holds, with the
     * configuration's policy for replacing it: the upgrade, downgrade or same-price policy, by the
     * base plans' prices per day. Null when the user holds no other plan of that product.
     */
    private suspend fun heldPurchase(billing: BillingClient, plan: PLYPlan, product: ProductDetails): Pair<Purchase, PLYPlanUpdatePolicy>? {
        val host = PLYManager.billingHost
        val heldPlan = try {
            // A network error counts as holding no subscription, so the purchase goes ahead with
            // no replacement.
            host.getInternalUserSubscriptions()
        } catch (e: PLYError.Network) {
            emptyList()
        }.map { it.plan }.firstOrNull { it.store_product_id == plan.store_product_id && it.basePlanId != plan.basePlanId }
            ?: return null
        // The store purchase is looked up among subscriptions by product id, because the backend's
        // plan holds no purchase token.
        val purchase = queryPurchases(billing, BillingClient.ProductType.SUBS).purchasesList
            .firstOrNull { plan.store_product_id in it.products } ?: return null
        // Price per day of the new base plan against the held one. For example, 0.30 against 0.20
        // compares as 1 and picks the upgrade policy.
        val policy = when (product.pricePerDay(plan.basePlanId).compareTo(product.pricePerDay(heldPlan.basePlanId))) {
            1 -> host.policyUpgrade
            -1 -> host.policyDowngrade
            else -> host.policyEqgrade
        }
        return purchase to policy
    }

    private suspend fun queryProductDetails(billing: BillingClient, plan: PLYPlan): ProductDetailsQueryResponse {
        // A plan with no store product id is queried with an empty id, and findProductForPlan then
        // works on whatever the store returns.
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(plan.store_product_id.orEmpty())
            .setProductType(plan.type.productType())
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        return suspendCancellableCoroutine { continuation ->
            billing.queryProductDetailsAsync(params) { result, queryResult ->
                continuation.resume(ProductDetailsQueryResponse(result, queryResult))
            }
        }
    }

    private suspend fun queryPurchases(billing: BillingClient, type: String): PurchasesQueryResponse {
        val params = QueryPurchasesParams.newBuilder().setProductType(type).build()
        return suspendCancellableCoroutine { continuation ->
            billing.queryPurchasesAsync(params) { result, purchases ->
                continuation.resume(PurchasesQueryResponse(result, purchases))
            }
        }
    }

    private fun PurchaseParameters.toBillingFlowParams(): BillingFlowParams {
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
            .apply { offer?.let { setOfferToken(it.offerToken) } }
            .build()
        return BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams))
            .apply {
                // Replacement parameters are added only when a held purchase was found, which
                // gives both the token and the policy.
                if (previousPurchaseToken != null && prorationMode != null) {
                    setSubscriptionUpdateParams(
                        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(previousPurchaseToken)
                            .setSubscriptionReplacementMode(prorationMode.replacementMode())
                            .build(),
                    )
                }
            }
            .build()
    }
}
