package io.fenteno.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import io.fenteno.ext.Fenteno
import io.fenteno.ext.presentation.PLYPresentation
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.display
import io.fenteno.models.PLYError
import io.fenteno.providers.InitializerProvider
import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.views.flows.PLYFlowActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.atomic.AtomicReference

/**
 * README example of a presentation: starts the SDK against the stand-in backend (as StartExample does),
 * displays the placement `-Dexample.placement=…` (default `onboarding`) full screen in the SDK's flow
 * activity, prints what `onPresented` reported and the texts shown, saves a screenshot of the activity
 * (Robolectric's native graphics) to `-Dexample.screenshot=…` (default target/presentation.png), taps
 * the close button and prints the outcome that `onDismissed` received. For a flow (`-Dexample.placement=tour`)
 * it taps each step's "Next" button and saves each step as target/presentation-N.png.
 * Run with `mvn -B test -Dtest=PresentationExample -Dexample.placement=onboarding`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PresentationExample {
    /**
     * Unlike Paywall.waitFor, a timeout is silent; later steps then print whatever is unset.
     */
    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Flattens the tree, parent before children, so lastOrNull picks the deepest and latest match.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun run() {
        val placement = System.getProperty("example.placement", "onboarding")
        StandInBackend.start().use { backend ->
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            Robolectric.setupContentProvider(InitializerProvider::class.java)
            val app = Robolectric.buildActivity(Activity::class.java).setup().get()
            val started = AtomicReference<Result<PLYError?>>()
            Fenteno {
                context(app.applicationContext)
                apiKey("stand-in-key")
                proxy(backend.url())
                onInitialized { started.set(Result.success(it)) }
            }
            waitFor { started.get() != null }
            println("onInitialized: ${started.get()?.getOrNull() ?: "null (started)"}")

            val presented = AtomicReference<Pair<PLYPresentationBase.Loaded?, PLYError?>>()
            val outcome = AtomicReference<PLYPresentationOutcome>()
            PLYPresentation {
                placementId(placement)
                onPresented { presentation, error -> presented.set(presentation to error) }
            }.display(app) { outcome.set(it) }
            // Android would start the activity the SDK asked for; Robolectric leaves that to the test
            waitFor { presented.get() != null || shadowOf(app).peekNextStartedActivity() != null }
            // null when the SDK reported an error without asking for the activity; flow then stays
            // null.
            val intent = shadowOf(app).nextStartedActivity
            val flow = intent?.let { Robolectric.buildActivity(PLYFlowActivity::class.java, it).setup() }
            waitFor { presented.get() != null }
            presented.get().let { (presentation, error) ->
                println("onPresented: ${presentation?.let { "screen ${it.screenId} of placement ${it.placementId}" }} error: ${error?.let { "${it::class.simpleName}: ${it.message}" }}")
            }
            // Screenshots and taps only when a presentation loaded and its activity exists.
            if (flow != null && presented.get().first != null) {
                repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
                val screen = flow.get().window.decorView
                // Step files derive from the base: target/presentation.png, then
                // target/presentation-2.png and so on.
                val base = System.getProperty("example.screenshot", "target/presentation.png").removeSuffix(".png")
                // a flow: each "Next" button opens the next step with its transition; each step is saved
                for (step in 1..10) {
                    // lets the transitions' animations (slides, dimmed backgrounds) run to their end
                    repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(50) }
                    val shown = screen.all().filter { it.isShown }
                    println("step $step shows: ${shown.mapNotNull { v -> (v as? TextView)?.text?.toString() ?: v.javaClass.simpleName.takeIf { it == "PLYImageView" } }}")
                    val file = File(if (step == 1) "$base.png" else "$base-$step.png").absoluteFile
                    file.parentFile.mkdirs()
                    val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
                    screen.draw(Canvas(bitmap))
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("screenshot: $file")
                    // The last shown Next or Finish decides: Finish, or neither, ends the walk.
                    val next = shown.lastOrNull { it is TextView && it.text.toString() in setOf("Next", "Finish") }
                        ?.takeIf { (it as TextView).text.toString() == "Next" } ?: break
                    generateSequence(next) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
                }
                // a flow's last step ends it with its "Finish" button (close_all); else the close button
                val finish = screen.all().lastOrNull { it is TextView && it.text.toString() == "Finish" && it.isShown }
                    ?.let { label -> generateSequence(label) { it.parent as? View }.first { it.hasOnClickListeners() } }
                (finish ?: screen.all().last { it.contentDescription == "close" && it.isShown }).performClick()
                waitFor { flow.get().isFinishing }
                // Robolectric does not destroy a finishing activity; the test drives it to
                // destroyed itself.
                flow.pause().stop().destroy()
            }
            waitFor { outcome.get() != null }
            println("onDismissed: ${outcome.get()?.let { "presentation ${it.presentation?.screenId}, close reason ${it.closeReason}, error ${it.error?.message}" }}")
        }
    }
}
