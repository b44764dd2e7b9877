package io.fenteno.google

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import io.fenteno.common.Paywall
import io.fenteno.common.sha1
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYPurchaseState
import io.fenteno.ext.State
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPlanUpdatePolicy
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import io.fenteno.stubs.backend.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/** Purchase and restore through [GoogleStore]; here Play services are absent, so billing is unavailable. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GoogleStoreTest {

    @Test
    fun purchaseAndRestoreEndInBillingUnavailable() {
        val paywall = Paywall(StandInBackend.start()) { stores(listOf(GoogleStore())) }
        try {
            // the start tells the app that the store is unavailable, and goes on
            assertSame(PLYError.BillingUnavailable, paywall.started.get().getOrThrow())
            paywall.show("paywall")

            for (button in listOf("Buy", "Restore")) {
                ShadowAlertDialog.reset()
                paywall.tap(button)
                paywall.waitFor("$button error dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
                assertEquals(PLYError.BillingUnavailable.message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
                // the Play Billing library answered
                assertEquals(State.Error(BillingResponseCode.BILLING_UNAVAILABLE), PLYStoreManager.state)
            }
            // no purchase: the presentation stays; closing it hands over the error
            paywall.tap("Close")
            paywall.waitForOutcome()
            assertSame(PLYError.BillingUnavailable, paywall.outcome.get().error)
            assertNull(paywall.outcome.get().purchaseResult)
        } finally {
            paywall.close()
        }
    }

    /** As the billing library hands a purchase paid in its payment sheet to the store's listener. */
    private fun pay(store: GoogleStore, token: String) {
        val purchase = Purchase("""{"productId":"premium","purchaseState":0,"purchaseToken":"$token"}""", "")
        GoogleStore::class.java.getDeclaredMethod("onPurchasesUpdated", BillingResult::class.java, List::class.java)
            .apply { isAccessible = true }
            .invoke(store, BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(), listOf(purchase))
    }

    @Test
    fun aPaidPurchaseIsValidatedWithTheBackend() {
        val store = GoogleStore()
        val paywall = Paywall(StandInBackend.start()) { userId("user-9") }
        try {
            val before = PLYStoreManager.state
            pay(store, "gp_paid_1")
            paywall.waitFor("validation") { PLYStoreManager.state.let { it is State.PurchaseComplete && it !== before } }
            assertTrue(paywall.backend.storeReceipts().any { it.contains("\"purchase_token\":\"gp_paid_1\"") })
            assertEquals("user-9", paywall.backend.headersOf("/app/${"stand-in-key".sha1()}/receipts")!!["x-vendor-user-id"])
            val subscription = PLYUserSubscriptionsStorage.getActiveSubscriptions().single { it.data.publicId == "sub_play_1" }
            assertEquals("premium_monthly", subscription.plan.vendorId)
            assertEquals(emptyList<String>(), PLYManager.storage.getPendingTokens())
        } finally {
            paywall.close()
            PLYManager.storage.vendorUserId = null
        }
    }

    @Test
    fun aRefusedReceiptFailsAndIsPostedAgainAtTheNextStart() {
        val store = GoogleStore()
        val backend = StandInBackend.start()
        val first = Paywall(backend)
        pay(store, "gp_unknown")
        first.waitFor("refusal") { (State.PurchaseFailed.error as? PLYError.Network)?.code == 422 && PLYStoreManager.state == State.PurchaseFailed }
        assertEquals(listOf("gp_unknown"), PLYManager.storage.getPendingTokens())
        // the next start posts the kept token again
        val next = Paywall(backend)
        try {
            next.waitFor("the token posted again") { backend.storeReceipts().size == 2 }
            assertTrue(backend.storeReceipts()[1].contains("\"purchase_token\":\"gp_unknown\""))
        } finally {
            next.close()
            PLYManager.storage.removePendingToken("gp_unknown")
        }
    }

    /** A product of the store with [basePlans], each "id" or "id:price in micros:billing period". */
    private fun product(id: String, vararg basePlans: String): ProductDetails {
        val offers = basePlans.map { it.split(":") }.joinToString(",") { plan ->
            val phases = if (plan.size < 3) "" else """{"priceAmountMicros":${plan[1]},"billingPeriod":"${plan[2]}","formattedPrice":"p","priceCurrencyCode":"USD","recurrenceMode":1}"""
            """{"basePlanId":"${plan[0]}","offerIdToken":"token-${plan[0]}","pricingPhases":[$phases],"offerTags":[]}"""
        }
        val json = """{"productId":"$id","type":"subs","title":"t","name":"n","description":"d","subscriptionOfferDetails":[$offers]}"""
        return ProductDetails::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }.newInstance(json)
    }

    @Test
    fun productOfAPlan() {
        val plan = PLYPlan(vendorId = "monthly", store_product_id = "premium", basePlanId = "monthly")
        val other = product("premium", "yearly")
        val matching = product("premium", "monthly")
        assertSame(matching, listOf(other, matching).findProductForPlan(plan))
        assertSame(other, listOf(product("basic", "monthly"), other).findProductForPlan(plan))
        assertNull(listOf(product("basic", "monthly")).findProductForPlan(plan))

        assertEquals("subs", DistributionType.RENEWING_SUBSCRIPTION.productType())
        assertEquals("inapp", DistributionType.CONSUMABLE.productType())
        assertEquals("subs", DistributionType.UNKNOWN.productType())
    }

    @Test
    fun aHeldPlanIsReplacedByThePolicyOfItsPrice() {
        // 10 a month costs more per day than 100 a year: moving from yearly to monthly is an upgrade
        val premium = product("premium", "monthly:10000000:P1M", "yearly:100000000:P1Y", "weekly:2500000:P1W")
        assertTrue(premium.pricePerDay("monthly") > premium.pricePerDay("yearly"))
        assertTrue(premium.pricePerDay("weekly") > premium.pricePerDay("monthly"))
        assertEquals(0.0, premium.pricePerDay("daily"), 0.0)
        assertEquals(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED, PLYPlanUpdatePolicy.DEFERRED.replacementMode())
        assertEquals(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE, PLYPlanUpdatePolicy.CHARGE_FULL_PRICE.replacementMode())
    }

    @Test
    fun billingCodesAndPurchaseStates() {
        assertSame(PLYError.BillingUnavailable, State.Error(BillingResponseCode.BILLING_UNAVAILABLE).toPLYError())
        assertSame(PLYError.PaymentCancelled, State.Error(BillingResponseCode.USER_CANCELED).toPLYError())
        assertSame(PLYError.CloudServiceNetworkConnectionFailed, State.Error(BillingResponseCode.SERVICE_TIMEOUT).toPLYError())
        assertSame(PLYError.StoreProductNotAvailable, State.Error(BillingResponseCode.ITEM_UNAVAILABLE).toPLYError())
        assertSame(PLYError.GoogleDeveloperError, State.Error(BillingResponseCode.DEVELOPER_ERROR).toPLYError())
        val unknown = State.Error(99).toPLYError()
        assertEquals(PLYError.Unknown::class, unknown::class)
        assertEquals("Unknown error\nError Code: 99", unknown.message)

        // the store's JSON state 4 is a pending payment, any other a paid purchase
        fun purchase(state: Int) = Purchase("""{"purchaseState":$state,"purchaseToken":"t"}""", "")
        assertEquals(PLYPurchaseState.PURCHASED, purchase(0).toPLYPurchaseState())
        assertEquals(PLYPurchaseState.PENDING, purchase(4).toPLYPurchaseState())
    }
}
