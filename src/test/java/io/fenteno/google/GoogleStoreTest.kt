package io.fenteno.google

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import io.fenteno.common.Paywall
import io.fenteno.ext.DistributionType
import io.fenteno.ext.PLYPurchaseState
import io.fenteno.ext.State
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.stubs.backend.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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

    private fun product(id: String, vararg basePlans: String): ProductDetails {
        val offers = basePlans.joinToString(",") {
            """{"basePlanId":"$it","offerIdToken":"token-$it","pricingPhases":[],"offerTags":[]}"""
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
