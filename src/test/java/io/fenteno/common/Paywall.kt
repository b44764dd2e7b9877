package io.fenteno.common

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.fenteno.ext.Fenteno
import io.fenteno.ext.FentenoBuilder
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.display
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYError
import io.fenteno.network.NetworkLimitationInterceptor
import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.launchApp
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

/**
 * Test harness: starts the SDK as an app does against the stand-in backend, displays a placement
 * the stand-in serves (stubs/backend/data/presentations) and taps its components.
 */
class Paywall(val backend: StandInBackend, configure: FentenoBuilder.() -> Unit = {}) {
    val app: Activity
    /** What the start reported first (a store's unavailability, else the start's result). */
    val started = AtomicReference<Result<PLYError?>>()
    val outcome = AtomicReference<PLYPresentationOutcome>()
    lateinit var flow: PLYFlowActivity
    private lateinit var flowController: ActivityController<PLYFlowActivity>

    init {
        // The host activity the presentations are displayed from.
        app = launchApp<Activity>()
        // The SDK's state is static and outlives a test, so configuration is cancelled and the
        // start unmarked; the start below then runs in full.
        PLYManager.configurationManager.cancel()
        PLYSessionManager.sdkStarted = false
        // a new process has no last request for the client's throttle of repeated calls
        NetworkLimitationInterceptor.lastRequest = null
        Fenteno.interceptor = null
        PLYPresentationViewController.clearOutcome()
        resetActionChainLock()
        Fenteno {
            context(RuntimeEnvironment.getApplication())
            apiKey("stand-in-key")
            proxy(backend.url())
            runningMode(PLYRunningMode.Full)
            configure()
            // Keeps only the first report, as documented on started.
            onInitialized { if (started.get() == null) started.set(Result.success(it)) }
        }
        // Both are needed: being configured alone does not mean onInitialized has reported.
        waitFor("configuration") { PLYManager.isConfigured() && started.get() != null }
    }

    fun waitFor(what: String, done: () -> Boolean) {
        // 20 s per wait; check then throws IllegalStateException naming what did not happen.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "$what did not happen" }
            // idle runs the main-thread work posted so far; the sleep gives background threads
            // time to post more.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Displays [placement] in the SDK's flow activity and returns the presentation view. */
    fun show(placement: String): PLYPresentationView {
        val presented = AtomicReference<Any>()
        PLYPresentation {
            placementId(placement)
            onPresented { loaded, error -> presented.set(loaded ?: error) }
        }.display(app) { outcome.set(it) }
        waitFor("flow activity") { shadowOf(app).peekNextStartedActivity() != null }
        // Robolectric does not start activities, so the flow activity is built from the intent the
        // SDK asked for; setup runs it through resume.
        flowController = Robolectric.buildActivity(PLYFlowActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        flow = flowController.get()
        waitFor("presentation") { presented.get() != null }
        return view()
    }

    fun view(): PLYPresentationView = find(flow.window.decorView) { it is PLYPresentationView } as PLYPresentationView

    /** Taps the component labelled [text], as the user does. */
    fun tap(text: String) {
        val label = find(flow.window.decorView) { it is TextView && it.text.toString() == text }!!
        // The label may not be clickable itself: the click goes to the nearest ancestor with a
        // listener, and NoSuchElementException is thrown if there is none.
        generateSequence(label) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        // Five idle rounds let work posted by the click run before the caller checks.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    // Depth first, parent before children; returns the first match or null.
    private fun find(view: View, match: (View) -> Boolean): View? =
        if (match(view)) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), match) } }

    /** Waits for the outcome of the presentation; as Android does, a finishing flow activity is destroyed. */
    fun waitForOutcome(): PLYPresentationOutcome {
        waitFor("outcome") {
            // Robolectric leaves a finishing activity alive; isDestroyed keeps it from being
            // destroyed twice.
            if (flow.isFinishing && !flow.isDestroyed) flowController.pause().stop().destroy()
            outcome.get() != null
        }
        return outcome.get()
    }

    /** Puts back what this harness changed for the test classes that run next: Observer mode, no store, no interceptor. */
    fun close() {
        Fenteno.interceptor = null
        // Rebuilds in Observer mode for the test classes that run next.
        Fenteno.Builder(RuntimeEnvironment.getApplication()).runningMode(PLYRunningMode.Observer).build()
        backend.close()
    }

    /** Waits until the stand-in received the event [name]. */
    fun waitForEvent(name: String) = waitFor("event $name") { backend.events().any { it.eventName == name } }
}
