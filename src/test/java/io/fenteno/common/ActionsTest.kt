/*
 * Tests how a shown presentation runs its actions. Taps go through Paywall against a
 * StandInBackend, and Fenteno.interceptor decides for each action whether the app or the SDK runs
 * it. Each test checks a visible effect, such as a started activity, a selected plan or options,
 * the close outcome, or an event the backend received. The run helper enqueues an action in
 * ActionsOrchestrator directly and reports the exception it ended with.
 */
package io.fenteno.common

import android.net.Uri
import android.widget.TextView
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.internal.presentation.models.CloseSource
import io.fenteno.managers.PLYManager
import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.find
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.presentation.PLYPresentationViewController
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Actions of a displayed presentation (stubs/backend/data/presentations/actions.json) and the interceptor. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ActionsTest {
    private lateinit var backend: StandInBackend
    private lateinit var paywall: Paywall

    @Before
    fun setUp() {
        backend = StandInBackend.start()
        paywall = Paywall(backend)
    }

    @After
    fun tearDown() = paywall.close()

    @Test
    fun tapsRunTheActionsOfAPresentation() {
        // Collects every action offered to the interceptor, so their order can be checked at the
        // end.
        val offered = mutableListOf<PLYPresentationAction>()
        // the app buys through its interceptor; it lets the SDK run the other actions
        Fenteno.interceptor = { _, action ->
            offered += action
            if (action is PLYPresentationAction.Purchase) PLYInterceptResult.SUCCESS else PLYInterceptResult.NOT_HANDLED
        }
        val view = paywall.show("paywall")

        paywall.tap("Monthly")
        // The selection is on the view's properties at once, but the event reaches the backend
        // later, hence the wait.
        assertEquals("premium_monthly", view.properties?.selectedPlanId)
        paywall.waitFor("the plan chosen in its event") {
            backend.events().any { it.eventName == "PLAN_SELECTED" && it.text.contains("\"plan_vendor_id\":\"premium_monthly\"") }
        }

        paywall.tap("Terms")
        // Terms opens a PLYWebViewActivity and passes its URL in the url extra.
        val web = shadowOf(paywall.flow).nextStartedActivity
        assertEquals(PLYWebViewActivity::class.java.name, web.component?.className)
        assertEquals("https://localhost/terms", web.getStringExtra("url"))

        paywall.tap("Calm")
        paywall.tap("Done")
        // Calm only selects an option; Done validates the options, which both stores goal = calm
        // and sends OPTIONS_VALIDATED.
        assertEquals(listOf("calm"), view.properties?.selectedOptions?.get("goal"))
        paywall.waitForEvent("OPTIONS_VALIDATED")

        paywall.tap("Level")
        // A custom event goes to the custom_events endpoint under its own name.
        paywall.waitFor("custom event") { backend.events().any { it.endpoint == "custom_events" && it.eventName == "level_completed" } }

        // the purchase button also closes all (running mode Full): the outcome carries the plan
        paywall.tap("Buy")
        val outcome = paywall.waitForOutcome()
        assertEquals(PLYPurchaseResult.PURCHASED, outcome.purchaseResult)
        assertEquals("premium_monthly", outcome.plan?.vendorId)
        assertEquals(PLYCloseReason.BUTTON, outcome.closeReason)
        // Only navigate, purchase and close_all were offered, so plan selection, options and the
        // custom event did not go through the interceptor.
        assertEquals(listOf("navigate", "purchase", "close_all"), offered.map { it.value })
    }

    @Test
    fun openPresentationAndPlacementShowTheOtherPresentation() {
        paywall.show("paywall")
        // Welcome opens the other presentation in the current controller, while Onboarding starts
        // a PLYFlowActivity. The wait accepts either, and the started activity is taken off the
        // queue before the next tap.
        for (button in listOf("Welcome", "Onboarding")) {
            paywall.tap(button)
            paywall.waitFor("$button shown") {
                PLYPresentationViewController.current?.presentation?.vendorId == "welcome" ||
                    shadowOf(paywall.flow).peekNextStartedActivity()?.component?.className == PLYFlowActivity::class.java.name
            }
            shadowOf(paywall.flow).nextStartedActivity
        }
        paywall.waitForEvent("PRESENTATION_OPENED")
        paywall.waitForEvent("PLACEMENT_OPENED")
    }

    @Test
    fun closeEndsWithItsReason() {
        paywall.show("paywall")
        paywall.tap("Close")
        paywall.waitForOutcome()
        // A close without a purchase leaves purchaseResult null.
        assertEquals(PLYCloseReason.BUTTON, paywall.outcome.get().closeReason)
        assertNull(paywall.outcome.get().purchaseResult)
    }

    @Test
    fun loginByTheAppRefreshesThePresentationForItsUser() {
        Fenteno.interceptor = { _, action ->
            if (action == PLYPresentationAction.Login) {
                Fenteno.userLogin("u")
                PLYInterceptResult.SUCCESS
            } else PLYInterceptResult.NOT_HANDLED
        }
        paywall.show("paywall")
        // The view is kept so the wait below can detect that it left the window.
        val shown = paywall.flow.find<TextView>().first { it.text.toString() == "Login" }
        paywall.tap("Login")
        // the screen is built again for the user
        paywall.waitFor("the refresh") { !shown.isAttachedToWindow }
        paywall.tap("Welcome")
        // The presentations request path uses the SHA-1 of the API key, and its x-vendor-user-id
        // header shows the call was made as u.
        paywall.waitFor("the next call as u") {
            backend.headersOf("/app/${"stand-in-key".sha1()}/presentations/")?.get("x-vendor-user-id") == "u"
        }
        // Resets the stored user so later tests start logged out.
        PLYManager.storage.vendorUserId = null
    }

    /** Runs [action] through the orchestrator as a tapped component does; returns how it failed, or null. */
    private fun run(action: PLYPresentationAction): Throwable? {
        // async keeps the exception in the job instead of failing the test at once, and waitFor
        // then polls for completion.
        val job = fentenoScope.async { ActionsOrchestrator.enqueue(action, null) }
        paywall.waitFor("action ${action.value}") { job.isCompleted }
        return job.getCompletionExceptionOrNull()
    }

    @Test
    fun theInterceptorDecidesWhetherTheSdkRunsAnAction() {
        val offered = mutableListOf<String>()
        // Each action's value is recorded before the answer, so failed actions are counted too.
        Fenteno.interceptor = { _, action ->
            offered += action.value
            when (action) {
                is PLYPresentationAction.Navigate -> PLYInterceptResult.FAILED
                is PLYPresentationAction.Close -> PLYInterceptResult.SUCCESS
                else -> PLYInterceptResult.NOT_HANDLED
            }
        }
        // The application's shadow is used to see whether any activity was started.
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // FAILED: the action ends as failed and nothing opens
        assertTrue(run(PLYPresentationAction.Navigate(Uri.parse("https://localhost/terms"))) is ActionFailedException)
        assertNull(application.nextStartedActivity)
        // SUCCESS: the app did it; the SDK does not close anything
        assertNull(run(PLYPresentationAction.Close(PLYCloseReason.BUTTON)))
        assertEquals(CloseSource.SYSTEM, PLYPresentationViewController.closeSource)
        // NOT_HANDLED: the SDK runs it
        assertNull(run(PLYPresentationAction.OpenPresentation("welcome")))
        paywall.waitForEvent("PRESENTATION_OPENED")
        // open_flow_step and track_event are never offered
        assertNull(run(PLYPresentationAction.TrackEvent("level_completed")))
        assertEquals(listOf("navigate", "close", "open_presentation"), offered)
    }
}
