/*
 * Runs the "tour" placement's flow as an app would. open() displays the placement, builds the
 * PLYFlowActivity that the SDK started and waits for step 1. next() waits until the following step
 * has been prefetched, then taps Next. finished() destroys the activity and expects exactly one
 * dismiss outcome. steps() and top() read the child fragments of PLYFlowParentFragment; the last
 * one is the step on top, and its class is checked against each transition. The tests also check
 * the process-wide PLYFlowManager.queue, which holds the screens on the stack, and the backend's
 * request log, which should show each step fetched only once.
 */
package io.fenteno.views.flows

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.display
import io.fenteno.internal.presentation.PresentationRegistry
import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.views.flows.fragments.PLYFlowBasicFragment
import io.fenteno.views.flows.fragments.PLYFlowDialogFragment
import io.fenteno.views.flows.fragments.PLYFlowDrawerFragment
import io.fenteno.views.flows.fragments.PLYFlowModalFragment
import io.fenteno.views.flows.fragments.PLYFlowParentFragment
import io.fenteno.views.StandInApp
import io.fenteno.views.all
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.util.concurrent.atomic.AtomicReference

/** A flow of steps, each shown by its transition, as an app displays it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlowTest {
    private lateinit var backend: StandInBackend
    private lateinit var sdk: StandInApp
    /**
     * The activity that StandInApp launched. display() starts the flow from it, and its shadow
     * records the started intents. It is only valid after setUp.
     */
    private val app get() = sdk.app

    @Before
    fun setUp() {
        backend = StandInBackend.start()
        sdk = StandInApp(backend, "stand-in-key")
    }

    @After
    fun tearDown() = backend.close()

    /**
     * Allows 20 s here instead of the harness's default of 15 s.
     */
    private fun waitFor(what: String, done: () -> Boolean) = sdk.waitFor(what, 20_000, done)

    /**
     * Returns only the texts of shown TextViews, in layout order, so labels of steps stacked later
     * come after those of earlier steps.
     */
    private fun View.texts() = all().filter { it.isShown }.mapNotNull { (it as? TextView)?.text?.toString() }

    private fun tap(screen: View, text: String) {
        // Stacked steps can each show a "Next" label. The last one in layout order belongs to the
        // step added latest.
        val label = screen.all().last { it is TextView && it.text.toString() == text && it.isShown }
        // Walks up from the label itself to the nearest view with a click listener. first() throws
        // if no ancestor has one.
        generateSequence(label) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    private fun steps(flow: ActivityController<PLYFlowActivity>): List<Fragment> {
        // Throws if the activity holds no PLYFlowParentFragment.
        val parent = flow.get().supportFragmentManager.fragments.first { it is PLYFlowParentFragment }
        return parent.childFragmentManager.fragments
    }

    /**
     * last() throws when no step fragment is present.
     */
    private fun top(flow: ActivityController<PLYFlowActivity>): Fragment = steps(flow).last()

    /**
     * onDismiss adds to dismissed under a lock on the list, because finished() reads that list
     * while polling.
     */
    private fun open(presented: AtomicReference<PLYPresentationBase.Loaded?>, dismissed: MutableList<PLYPresentationOutcome>): ActivityController<PLYFlowActivity> {
        PLYPresentation {
            placementId("tour")
            // Keeps the first presentation even if onPresented fires again for later steps. back()
            // and close() go through this one handle.
            onPresented { presentation, _ -> if (presented.get() == null) presented.set(presentation) }
        }.display(app) { synchronized(dismissed) { dismissed.add(it) } }
        waitFor("the flow activity") { shadowOf(app).peekNextStartedActivity() != null }
        // nextStartedActivity consumes the recorded intent, and setup() takes the activity through
        // create, start and resume.
        val flow = Robolectric.buildActivity(PLYFlowActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        waitFor("the first step") { flow.get().window.decorView.texts().contains("Step 1: full screen") }
        return flow
    }

    /**
     * Taps Next, whose open_flow_step [action] shows the step [shown]. A user reads the step first:
     * by then the SDK has prefetched the next one (a fetch of the same step within the
     * configuration's request_limitation_threshold would be refused).
     */
    private fun next(flow: ActivityController<PLYFlowActivity>, action: String, shown: String) {
        waitFor("the prefetch of $shown") {
            // The queue's last entry is the step currently on screen. Its flow id, step id and
            // version, together with the action, make the key that the registry resolves once the
            // next step has been prefetched. The !! operators throw if any of these ids are null.
            val step = PLYFlowManager.queue.lastOrNull()?.flow
            step != null && PresentationRegistry.resolveByStep(StepActionKey(step.id!!, step.stepId!!, action, step.version!!)) != null
        }
        tap(flow.get().window.decorView, "Next")
        // Waits until the last shown "Step…" label, which is the top step's label, matches shown.
        waitFor(shown) { flow.get().window.decorView.texts().lastOrNull { it.startsWith("Step") } == shown }
    }

    private fun finished(flow: ActivityController<PLYFlowActivity>, dismissed: List<PLYPresentationOutcome>) {
        waitFor("the flow's end") { flow.get().isFinishing }
        // Completes the activity lifecycle so the SDK's teardown runs and delivers the outcome.
        flow.pause().stop().destroy()
        waitFor("the outcome") { dismissed.isNotEmpty() }
        // Extra idles give a second, duplicate outcome time to arrive before the count is checked.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(1, dismissed.size)
    }

    @Test
    fun stepsThroughEachTransitionThenBackAndClose() {
        val presented = AtomicReference<PLYPresentationBase.Loaded?>()
        val dismissed = mutableListOf<PLYPresentationOutcome>()
        val flow = open(presented, dismissed)
        assertTrue(top(flow) is PLYFlowBasicFragment)
        next(flow, "to_modal", "Step 2: modal")
        assertTrue(top(flow) is PLYFlowModalFragment)
        next(flow, "to_drawer", "Step 3: drawer")
        assertTrue(top(flow) is PLYFlowDrawerFragment)
        next(flow, "to_popin", "Step 4: popin")
        assertTrue(top(flow) is PLYFlowDialogFragment)
        next(flow, "to_pushed", "Step 5: pushed")
        assertTrue(top(flow) is PLYFlowDialogFragment)
        // Step 5 is pushed into the popin's container, so the top fragment stays a dialog with one
        // pushed step.
        assertEquals(1, (top(flow) as PLYPushableContainer).pushedStepCount)
        assertEquals(listOf("tour_start", "tour_modal", "tour_drawer", "tour_popin", "tour_pushed"), PLYFlowManager.queue.map { it.screenId })
        // Five steps mean five presentation requests; fetching any step again would make the count
        // 6.
        assertEquals("each step fetched once", 5, backend.requests().count { it.contains("/presentations") })

        // back() first pops the pushed step inside the popin, then the next call removes the popin
        // itself.
        presented.get()!!.back()
        waitFor("back to the popin") { (top(flow) as PLYPushableContainer).pushedStepCount == 0 }
        assertEquals("tour_popin", PLYFlowManager.queue.last().screenId)
        presented.get()!!.back()
        waitFor("back to the drawer") { top(flow) is PLYFlowDrawerFragment }
        assertEquals("tour_drawer", PLYFlowManager.queue.last().screenId)

        // Closing from the drawer ends the whole flow, so the queue and the running flag must both
        // be cleared.
        presented.get()!!.close()
        finished(flow, dismissed)
        assertTrue(PLYFlowManager.queue.isEmpty())
        assertTrue(!PLYFlowManager.isRunning)
    }

    @Test
    fun systemBackFollowsTheTransitionAndLeavesAtTheFirstStep() {
        val presented = AtomicReference<PLYPresentationBase.Loaded?>()
        val dismissed = mutableListOf<PLYPresentationOutcome>()
        val flow = open(presented, dismissed)
        // Presses system back and lets the resulting fragment work settle.
        val back = { flow.get().onBackPressedDispatcher.onBackPressed(); repeat(5) { shadowOf(Looper.getMainLooper()).idle() } }
        next(flow, "to_modal", "Step 2: modal")
        assertTrue((top(flow) as PLYPushableContainer).isDismissible)
        // The modal is dismissible, so system back removes it and only step 1 is left.
        back()
        assertEquals(1, steps(flow).size)
        // The step is opened again, and next() waits for its prefetch once more before tapping.
        next(flow, "to_modal", "Step 2: modal")
        next(flow, "to_drawer", "Step 3: drawer")
        assertTrue("the drawer's transition says dismissible: false", !(top(flow) as PLYPushableContainer).isDismissible)
        // The drawer is not dismissible, so system back leaves it on top.
        back()
        assertTrue(top(flow) is PLYFlowDrawerFragment)
        // Two API back() calls go from the drawer to the modal and then to step 1.
        presented.get()!!.back()
        presented.get()!!.back()
        waitFor("back to the first step") { steps(flow).size == 1 }
        // Stepping back inside the flow reports no outcome.
        assertTrue(dismissed.isEmpty())
        // System back on the first step leaves the flow, and finished() expects exactly one
        // outcome.
        back()
        finished(flow, dismissed)
    }

    @Test
    fun aClientStepShowsTheAppsScreen() {
        // The provider is given the step's presentation and returns the app's own TextView,
        // labelled with the presentation's screenId.
        Fenteno.setCustomScreenProvider { presentation -> PLYCustomScreen.View(TextView(app).apply { text = "app: ${presentation.screenId}" }) }
        PLYPresentation { placementId("tour_client") }.display(app) {}
        waitFor("the flow activity") { shadowOf(app).peekNextStartedActivity() != null }
        val flow = Robolectric.buildActivity(PLYFlowActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        waitFor("the app's screen") { flow.get().window.decorView.texts().contains("app: tour_client") }
        // Clears the process-wide provider so that other tests get the SDK's own screens.
        Fenteno.setCustomScreenProvider(null)
        // No outcome is checked here; the activity is simply finished and taken through the rest
        // of its lifecycle.
        flow.get().finish()
        flow.pause().stop().destroy()
    }
}
