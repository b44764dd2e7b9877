/*
 * Exercises web redemption end to end against a StandInBackend. Each test starts the SDK with
 * start, feeds redeem deeplinks through PLYDeeplinkManager or a launched activity, and then uses
 * waitFor to poll for dialogs, backend requests, stored subscriptions and listener results. setUp
 * resets the shared managers and storage because that state lives across tests in one process.
 * Alerts are read and dismissed through ShadowAlertDialog, and one listener collects every result
 * into a thread-safe list.
 */
package io.fenteno.billing.redemption

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYDeeplinkManager
import io.fenteno.ext.PLYWebRedemptionListener
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYWebRedemptionResult
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptions
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.views.launchApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/** Web redemption from a redeem deeplink, against the stand-in backend's redemptions and receipts. */
@RunWith(RobolectricTestRunner::class)
class RedemptionTest {
    private lateinit var backend: StandInBackend
    private lateinit var activity: FragmentActivity
    /**
     * The list is copy-on-write because the listener may be called off the test thread while
     * waitFor reads it.
     */
    private val results = CopyOnWriteArrayList<PLYWebRedemptionResult>()
    private val listener = object : PLYWebRedemptionListener {
        override fun onRedemptionCompleted(result: PLYWebRedemptionResult) {
            results.add(result)
        }
    }

    @Before
    fun setUp() {
        backend = StandInBackend.start()
        activity = launchApp<FragmentActivity>()
        // These are cancelled and closed first, so no configuration fetch or redemption from the
        // previous test finishes during this one.
        PLYManager.configurationManager.cancel()
        PLYSessionManager.sdkStarted = false
        PLYManager.redemptionManager.close()
        PLYManager.storage.pendingRedemptionToken = null
        PLYUserSubscriptionsStorage.setActiveSubscriptions(emptyList())
    }

    @After
    fun tearDown() = backend.close()

    /**
     * Polls done every 20 ms until it holds. After 20 seconds it fails and lists the requests the
     * backend received, which shows how far the flow got.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "$what did not happen; stand-in got ${backend.requests()}" }
            // the main looper's clock follows the real one, so that delays on the main thread pass
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * Configures the SDK with the given deeplink and flags and returns only after onInitialized
     * has fired. Tests call it again to change the alert and deeplink settings mid-test.
     */
    private fun start(deeplink: Uri?, appHandlesAlert: Boolean = false, automaticDeeplinks: Boolean = true) {
        val started = AtomicBoolean()
        Fenteno {
            context(RuntimeEnvironment.getApplication())
            apiKey("stand-in-key")
            proxy(backend.url())
            handleDeeplink(deeplink)
            automaticDeeplinkHandling(automaticDeeplinks)
            webRedemptionListener(appHandlesAlert, listener)
            onInitialized { started.set(true) }
        }
        // what the app's resumed activity tells the manager through the application's lifecycle
        // callbacks (registered on the application of the first test of this process)
        PLYManager.redemptionManager.onForegroundActivity(activity)
        waitFor("start") { started.get() }
    }

    /**
     * Passes a redeem deeplink with the given token straight to PLYDeeplinkManager.handle, with
     * the test activity.
     */
    private fun redeem(token: String) =
        PLYDeeplinkManager.handle(Uri.parse("myapp://ply/redeem?token=$token"), activity, null)

    /** The redeem deeplink opens an activity of the app, as Android does for its intent filter. */
    private fun openActivity(token: String) = Robolectric.buildActivity(
        FragmentActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("myapp://ply/redeem?token=$token")),
    ).setup()

    /** Waits for the outcome alert, checks its title, taps OK and returns its message. */
    private fun acknowledgeAlert(title: String): String {
        // Waits for a showing alert, since the outcome arrives only after the redemption's network
        // calls.
        waitFor("alert '$title'") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(title, shadowOf(alert).title)
        val message = shadowOf(alert).message.toString()
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the dismissal and anything the tap posted before the next step.
        shadowOf(Looper.getMainLooper()).idle()
        return message
    }

    @Test
    fun aRedeemDeeplinkGivenAtStartBecomesTheUsersSubscription() {
        start(Uri.parse("myapp://ply/redeem?token=wr_valid_7f3a&auid=web-anon-1"))
        waitFor("progress dialog") { activity.supportFragmentManager.findFragmentByTag("PLYRedemptionProgressDialog") != null }
        // the token waited for the start to end
        waitFor("redemption request") { backend.requests().any { it.endsWith("/redemptions") } }
        val requests = backend.requests()
        // Both positions are first occurrences in the recorded request order.
        assertTrue(requests.indexOfFirst { it.endsWith("/redemptions") } > requests.indexOfFirst { it.endsWith("/products") })

        acknowledgeAlert("Purchase activated")
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("PLYRedemptionProgressDialog"))
        // These are checked after the alert is acknowledged: by then the receipt was fetched, the
        // subscription stored and the web_funnel attribute set.
        assertTrue(backend.requests().any { it.contains("/receipts/rcpt_redemption_") })
        assertEquals(listOf("premium_yearly"), PLYUserSubscriptionsStorage.getActiveSubscriptions().map { it.data.planVendorId })
        assertEquals("spring_sale", PLYUserDataStorage.getUserAttribute("web_funnel"))
        waitFor("listener") { results.isNotEmpty() }
        val success = results.single() as PLYWebRedemptionResult.Success
        assertEquals("sub_web_1", success.context?.subscription?.data?.publicId)
        // replay is false for a first redemption; the concurrency test shows that a second
        // redemption of the same token gives true.
        assertFalse(success.replay)
        waitFor("event") { backend.events().any { it.eventName == "REDEMPTION_CONSUMED" } }
    }

    @Test
    fun expiredAndUnknownTokensEndInTheirAlertsUnlessTheAppHandlesThem() {
        start(null)
        // Two failing tokens come in a row, and each alert is acknowledged before the next redeem,
        // so the latest alert is the one checked.
        redeem("wr_old_19c2")
        assertEquals("This link has expired. A new link was sent to s***@example.com.", acknowledgeAlert("Link expired"))
        redeem("wr_unknown")
        acknowledgeAlert("Invalid link")
        waitFor("results") { results.size == 2 }
        assertEquals(
            listOf(RedemptionOutcome.EXPIRED_REDEMPTION_TOKEN, RedemptionOutcome.INVALID_REDEMPTION_TOKEN),
            results.map { (it as PLYWebRedemptionResult.Failure).errorCode },
        )

        // After restarting with appHandlesAlert, the listener still gets the failure but no new
        // alert appears, so the latest alert stays the dismissed one.
        start(null, appHandlesAlert = true)
        val lastAlert = ShadowAlertDialog.getLatestAlertDialog()
        redeem("wr_unknown")
        waitFor("result without alert") { results.size == 3 }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() === lastAlert && !lastAlert.isShowing)
        // There are three failures in all, so the event is sent whether or not the SDK shows the
        // alert.
        waitFor("events") { backend.events().count { it.eventName == "REDEMPTION_FAILED" } == 3 }
    }

    @Test
    fun onlyTheFirstOfConcurrentRedemptionsRuns() {
        start(null, appHandlesAlert = true)
        // The second redeem arrives while the first is in progress and is dropped, so only one
        // result and one /redemptions request follow.
        redeem("wr_valid_7f3a")
        redeem("wr_unknown")
        assertTrue(PLYManager.redemptionManager.isInProgress())
        waitFor("first result") { results.isNotEmpty() }
        assertFalse(PLYManager.redemptionManager.isInProgress())
        assertTrue(results.single() is PLYWebRedemptionResult.Success)
        assertEquals(1, backend.requests().count { it.endsWith("/redemptions") })

        // the gate is free again: a second redemption of the same token is a replay
        redeem("wr_valid_7f3a")
        waitFor("second result") { results.size == 2 }
        assertTrue((results[1] as PLYWebRedemptionResult.Success).replay)

        // a settle listener starting the next redemption: that redemption keeps its own outcome
        val manager = RedemptionManager()
        var next: String? = "wr_valid_7f3a"
        // next is cleared before redeeming, so the listener starts only one follow-up redemption
        // even when that one settles too.
        manager.addOnSettledListener { next?.let { next = null; manager.redeem(it, null, activity) } }
        manager.redeem("wr_unknown", null, activity)
        // Four results are expected: the two earlier ones, the failure of wr_unknown, then the
        // listener's success.
        waitFor("listener's redemption") { results.size == 4 && !manager.isInProgress() }
        assertTrue(results[2] is PLYWebRedemptionResult.Failure)
        assertTrue(results[3] is PLYWebRedemptionResult.Success)
    }

    @Test
    fun aRedeemedSubscriptionHasItsPlanAndProductAfterARestart() {
        // a first read makes the storage folder, which an earlier test's data dir (process-wide path) lost
        runBlocking { PLYManager.getInternalUserSubscriptions() }
        start(null, appHandlesAlert = true)
        redeem("wr_valid_7f3a")
        waitFor("result") { results.isNotEmpty() }
        // as a new process: no subscriptions in memory, a start, then the stored ones read again
        PLYUserSubscriptionsStorage.applyLoaded(PLYUserSubscriptions(), PLYUserSubscriptionsStorage.currentGeneration())
        PLYSessionManager.sdkStarted = false
        start(null)
        // Reading the subscriptions loads the stored ones, and the loop retries until the
        // restarted SDK has them.
        waitFor("stored subscription") { runBlocking { PLYManager.getInternalUserSubscriptions() }.isNotEmpty() }
        val subscription = PLYUserSubscriptionsStorage.getActiveSubscriptions().single()
        assertEquals("premium_yearly", subscription.plan.vendorId)
        // The product attached on reload must be the one from PLYProductsManager whose plans
        // include the subscription's plan.
        assertEquals(PLYProductsManager.products.single { subscription.plan in it.plans }, subscription.product)
    }

    @Test
    fun aRedeemDeeplinkOpeningAnActivityEndsInTheAlertUnlessAutomaticHandlingIsOff() {
        start(null)
        openActivity("wr_valid_7f3a")
        acknowledgeAlert("Purchase activated")
        // With automatic deeplink handling off, an activity opened by a redeem link starts no
        // redemption.
        start(null, automaticDeeplinks = false)
        openActivity("wr_unknown")
        assertFalse(PLYManager.redemptionManager.isInProgress())
    }
}
