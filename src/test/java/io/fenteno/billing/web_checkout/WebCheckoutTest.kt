/*
 * Drives web checkout from a Paywall showing the checkout presentation. Tapping a button opens an
 * intent to a checkout page served by StandInBackend while the SDK's dialog polls the receipt, and
 * pay then requests that page directly. The tests watch the dialog, the stored subscriptions, the
 * presentation outcome and backend events. setUp clears active subscriptions so earlier tests
 * leave none behind.
 */
package io.fenteno.billing.web_checkout

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import io.fenteno.R
import io.fenteno.common.Paywall
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.models.PLYError
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.web_checkout.PLYWebCheckoutDialogFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * The web_checkout buttons of stubs/backend/data/presentations/checkout.json: the stand-in serves the
 * checkout page, and the receipt the page paid progresses over the polls.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebCheckoutTest {
    private lateinit var backend: StandInBackend
    private lateinit var paywall: Paywall

    @Before
    fun setUp() {
        backend = StandInBackend.start()
        paywall = Paywall(backend)
        PLYUserSubscriptionsStorage.setActiveSubscriptions(emptyList())
        paywall.show("checkout")
    }

    @After
    fun tearDown() = paywall.close()

    private fun dialog() =
        paywall.flow.supportFragmentManager.findFragmentByTag("PLYWebCheckoutDialogFragment") as? PLYWebCheckoutDialogFragment

    /**
     * Counts receipt polls among all recorded requests; the cancel test compares two counts to see
     * that polling stopped.
     */
    private fun receiptPolls() = backend.requests().count { it.contains("/web_checkout/stripe/receipts/") }

    /** Taps [button]; returns the URL it opened: the stand-in's checkout [page] for a new receipt, under the dialog. */
    private fun checkout(button: String, page: String): String {
        paywall.tap(button)
        // Peeking first keeps the wait from consuming the intent, and nextStartedActivity then
        // takes it.
        paywall.waitFor("checkout page opened") { shadowOf(paywall.flow).peekNextStartedActivity() != null }
        val intent = shadowOf(paywall.flow).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The page must be the expected one and carry a client_reference_id of the rcpt_stripe_
        // form; on failure the message shows the actual URL.
        assertTrue(intent.dataString, intent.dataString!!.startsWith("${backend.url()}checkout/$page?client_reference_id=rcpt_stripe_"))
        assertTrue(dialog()!!.isAdded)
        return intent.dataString!!
    }

    /** What the user's browser does: pays on the checkout page. */
    private fun pay(url: String) = with(URL(url).openConnection() as HttpsURLConnection) {
        // Reading responseCode sends the request, and a 200 means the page took the payment.
        assertEquals(200, responseCode)
        disconnect()
    }

    @Test
    fun aPaidWebCheckoutEndsInAVerifiedPurchase() {
        pay(checkout("Pay on the web", "premium"))
        // The dialog title is read while polling, so the test sees the transmitting state before
        // the receipt completes.
        paywall.waitFor("transmitting") {
            dialog()?.view?.findViewById<TextView>(R.id.web_checkout_title)?.text == "Transmitting payment"
        }
        paywall.waitFor("receipt completed") { dialog() == null }
        assertEquals(PLYPurchaseResult.PURCHASED, PLYPresentationViewController.outcome.purchaseResult)
        assertEquals(listOf("sub_checkout_1"), PLYUserSubscriptionsStorage.getActiveSubscriptions().map { it.data.publicId })
        // There must be at least three polls, since the receipt progresses over several polls
        // before it completes.
        assertTrue(receiptPolls() >= 3)
        paywall.waitForEvent("RECEIPT_VALIDATED")
    }

    @Test
    fun aDeclinedPaymentEndsInAnErrorAndCancelStopsPolling() {
        pay(checkout("Pay with a declined card", "premium_declined_card"))
        paywall.waitFor("receipt failed") { dialog() == null }
        // The declined card ends in a ValidationFailed error, and both the receipt failure and the
        // checkout error events are sent.
        assertTrue(PLYPresentationViewController.outcome.error is PLYError.ValidationFailed)
        paywall.waitForEvent("RECEIPT_FAILED")
        paywall.waitForEvent("WEB_CHECKOUT_ERROR")

        // The outcome is cleared so the cancelled checkout's outcome is not mixed with the
        // declined one's.
        PLYPresentationViewController.clearOutcome()
        checkout("Pay on the web", "premium")
        dialog()!!.requireView().findViewById<Button>(R.id.web_checkout_cancel_button).performClick()
        paywall.waitFor("dialog closed") { dialog() == null }
        // A short wait lets any poll already under way land; the count taken after it must then
        // stay the same for 2.5 seconds.
        Thread.sleep(300)
        val polls = receiptPolls()
        Thread.sleep(2_500)
        assertEquals(polls, receiptPolls())
        assertNull(PLYPresentationViewController.outcome.purchaseResult)
    }
}
