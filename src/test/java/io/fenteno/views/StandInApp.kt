package io.fenteno.views

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.startup.InitializationProvider
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.display
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYError
import io.fenteno.providers.InitializerProvider
import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

/**
 * Test harness: Android's start of an app (manifest providers, an activity), then the app's
 * `Fenteno { }` start with [apiKey] against [backend], and the display of a placement in the SDK's
 * flow activity.
 */
class StandInApp(val backend: StandInBackend, apiKey: String) {
    val app: Activity

    init {
        // The activity is launched first, so the SDK starts with an app in the foreground.
        app = launchApp<Activity>()
        // Previous starts in this JVM leave the SDK marked started with a configuration fetch
        // possibly running; both are reset so the start runs fully.
        PLYManager.configurationManager.cancel()
        PLYSessionManager.sdkStarted = false
        // a presentation view left attached by an earlier test class would host what the SDK shows
        PLYPresentationViewController.setCurrent(null)
        // Wrapping in `Result` tells "reported with no error" (a null error) apart from "not
        // reported yet" (a null reference).
        val reported = AtomicReference<Result<PLYError?>>()
        Fenteno {
            context(RuntimeEnvironment.getApplication())
            apiKey(apiKey)
            proxy(backend.url())
            onInitialized { error -> reported.set(Result.success(error)) }
        }
        waitFor("the start") { reported.get() != null }
        assertNull(reported.get().getOrThrow())
        // a flow left running by an earlier test class (same process) must not hold this one
        PLYFlowManager.stop(false)
        PLYPresentationViewController.setFlowListener(null)
    }

    /**
     * Each poll idles the main looper so posted callbacks run, then sleeps 20 ms so background
     * threads can progress.
     */
    fun waitFor(what: String, timeoutMs: Long = 15_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Displays [placement] as an app does and runs the flow activity the SDK starts. */
    fun show(placement: String): PLYFlowActivity {
        // Robolectric records the started intent but does not launch it; the activity is built
        // from that intent below.
        PLYPresentation { placementId(placement) }.display(app) { }
        waitFor("the flow activity") { shadowOf(app).peekNextStartedActivity() != null }
        // `nextStartedActivity` takes the recorded intent, so a later `peekNextStartedActivity`
        // sees only newer ones.
        val flow = Robolectric.buildActivity(PLYFlowActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        waitFor("the presentation") { flow.find<PLYPresentationView>().firstOrNull()?.loadedPresentation != null }
        return flow
    }
}

/** As Android starts an app: the manifest's providers (Robolectric creates none), then an activity [T] in the foreground. */
inline fun <reified T : Activity> launchApp(): T {
    Robolectric.setupContentProvider(InitializationProvider::class.java)
    Robolectric.setupContentProvider(InitializerProvider::class.java)
    return Robolectric.buildActivity(T::class.java).setup().get()
}

/** Views of type [T] under this activity's window, in layout order. */
inline fun <reified T : View> Activity.find(): List<T> = window.decorView.all().filterIsInstance<T>()

fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
