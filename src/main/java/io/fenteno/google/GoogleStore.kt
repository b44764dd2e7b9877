package io.fenteno.google

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import io.fenteno.billing.Store
import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYPurchaseState
import io.fenteno.ext.State
import io.fenteno.ext.StoreType
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The Google Play store, over the Play Billing library: the app hands it to the SDK with
 * `stores(listOf(GoogleStore()))`. Each step ends in [PLYStoreManager.updateState]: a billing
 * response code other than OK as [State.Error]. The tokens of purchases the store returns are kept
 * as pending tokens; the SDK has no call that validates a store receipt, so a purchase or restore
 * through this store never ends as complete.
 */
public class GoogleStore : Store {

    override val storeType: StoreType = StoreType.GOOGLE_PLAY_STORE

    @Volatile
    private var client: BillingClient? = null

    private fun client(context: Context): BillingClient = client ?: synchronized(this) {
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
        val result = suspendCancellableCoroutine<BillingResult> { continuation ->
            billing.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        RetryPolicy.cancelConnectionRetryPolicy()
                        RetryPolicy.resetConnectionRetryPolicyCounter()
                    }
                    if (continuation.isActive) continuation.resume(result)
                }

                override fun onBillingServiceDisconnected() {
                    RetryPolicy.connectionRetryPolicy { billing.startConnection(this) }
                }
            })
        }
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            throw BillingConnectionException(result.responseCode, result.debugMessage)
        }
        return billing
    }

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
                if (response.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    return@launch PLYStoreManager.updateState(State.Error(response.billingResult.responseCode))
                }
                val product = response.queryResult.productDetailsList.findProductForPlan(plan)
                    ?: return@launch PLYStoreManager.updateState(State.Error(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE))
                val offers = product.subscriptionOfferDetails.orEmpty().filter { it.basePlanId == plan.basePlanId }
                val parameters = PurchaseParameters(
                    activity = activity,
                    offer = offers.firstOrNull { it.offerId == offer?.storeOfferId } ?: offers.firstOrNull { it.offerId == null },
                    productDetails = product,
                )
                val result = billing.launchBillingFlow(parameters.activity, parameters.toBillingFlowParams())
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
                for (type in listOf(BillingClient.ProductType.SUBS, BillingClient.ProductType.INAPP)) {
                    val response = queryPurchases(billing, type)
                    if (response.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        return@launch PLYStoreManager.updateState(State.Error(response.billingResult.responseCode))
                    }
                    purchases += response.purchasesList
                }
                if (purchases.isEmpty()) {
                    PLYStoreManager.updateState(State.PurchaseFailed.apply { error = PLYError.Application("No purchase to restore") })
                } else {
                    keepForValidation(purchases)
                }
            } catch (e: BillingConnectionException) {
                PLYStoreManager.updateState(State.Error(e.responseCode))
            }
        }
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            PLYStoreManager.updateState(State.Error(result.responseCode))
        } else {
            keepForValidation(purchases.orEmpty())
        }
    }

    /** Keeps the tokens of paid or pending purchases; the flow ends unvalidated. */
    private fun keepForValidation(purchases: List<Purchase>) {
        purchases.filter { it.toPLYPurchaseState() != PLYPurchaseState.UNKNOWN }
            .forEach { PLYManager.billingHost.savePendingToken(it.purchaseToken) }
        PLYStoreManager.updateState(State.PurchaseFailed.apply {
            error = PLYError.Application("The purchase could not be validated")
        })
    }

    private suspend fun queryProductDetails(billing: BillingClient, plan: PLYPlan): ProductDetailsQueryResponse {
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
        return BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams)).build()
    }
}
