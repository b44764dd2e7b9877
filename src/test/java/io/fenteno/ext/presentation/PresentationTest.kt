package io.fenteno.ext.presentation

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import io.fenteno.models.PLYError
import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.StandInApp
import io.fenteno.views.all
import io.fenteno.views.presentation.views.PLYImageView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

/** Presentations fetched from the stand-in backend and shown as an app asks for them. */
@RunWith(RobolectricTestRunner::class)
class PresentationTest {
    private lateinit var backend: StandInBackend
    private lateinit var sdk: StandInApp
    private val app get() = sdk.app

    @Before
    fun setUp() {
        backend = StandInBackend.start()
        sdk = StandInApp(backend, "stand-in-key")
    }

    @After
    fun tearDown() = backend.close()

    private fun waitFor(what: String, done: () -> Boolean) = sdk.waitFor(what, 20_000, done)

    private fun View.texts() = all().mapNotNull { (it as? TextView)?.text?.toString() }

    private fun presentationFetches() = backend.requests().count { it.contains("/presentations") }

    @Test
    fun displaysAPlacementFullScreenUntilItIsClosed() {
        val presented = AtomicReference<PLYPresentationBase.Loaded?>()
        val dismissed = AtomicReference<PLYPresentationOutcome>()
        val loaded = runBlocking {
            PLYPresentation {
                placementId("onboarding")
                onPresented { presentation, _ -> presented.set(presentation) }
                onDismissed { dismissed.set(it) }
            }.preload()
        }
        assertEquals("welcome", loaded.screenId)
        val session = loaded.display(app)
        waitFor("the flow activity") { shadowOf(app).peekNextStartedActivity() != null }
        val flow = Robolectric.buildActivity(PLYFlowActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        waitFor("onPresented") { presented.get() != null }
        val screen = flow.get().window.decorView
        waitFor("the component tree") { screen.texts().contains("Continue") }
        assertEquals(listOf("Welcome to Premium", "Continue"), screen.texts())
        assertEquals(1, screen.all().count { it is PLYImageView })
        assertEquals("one fetch for preload and display", 1, presentationFetches())

        screen.all().first { it is TextView && it.text.toString() == "Continue" }.let { label ->
            generateSequence(label) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        }
        waitFor("finish") { flow.get().isFinishing }
        flow.pause().stop().destroy()
        waitFor("onDismissed") { dismissed.get() != null }
        assertSame(loaded, dismissed.get().presentation)
        assertEquals(PLYCloseReason.BUTTON, dismissed.get().closeReason)
        assertEquals(dismissed.get(), runBlocking { session.await() })
    }

    @Test
    fun metadataHoldingAnObjectLoadsAndReadsItsScalars() {
        // welcome.json's metadata holds an object next to its scalars
        val metadata = runBlocking { PLYPresentation { placementId("onboarding") }.preload() }.metadata!!
        assertEquals(mapOf("headline" to "String", "slides" to "int", "theme" to null), metadata.keys().associateWith { metadata.type(it) })
        assertEquals(listOf("Welcome", 3, null), metadata.keys().map { metadata.get(it) })
        assertEquals(listOf(null, null), listOf(metadata.getInt("theme"), metadata.getStringWithoutTags("theme")))
    }

    @Test
    fun anUnknownPlacementEndsInAnError() {
        val presented = AtomicReference<Pair<PLYPresentationBase.Loaded?, PLYError?>>()
        val outcome = AtomicReference<PLYPresentationOutcome>()
        PLYPresentation {
            placementId("nowhere")
            onPresented { presentation, error -> presented.set(presentation to error) }
        }.display(app) { outcome.set(it) }
        waitFor("onPresented") { presented.get() != null && outcome.get() != null }
        assertNull(presented.get().first)
        assertEquals(404, (presented.get().second as PLYError.Network).code)
        assertSame(presented.get().second, outcome.get().error)
        assertNull(shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun embedsTheSameTreeAsAViewOrAFragment() {
        val loaded = runBlocking { PLYPresentation { placementId("onboarding") }.preload() }
        val outcome = AtomicReference<PLYPresentationOutcome>()
        val view = loaded.buildView(app) { outcome.set(it) }!!
        app.setContentView(view)
        waitFor("the view's tree") { view.texts().contains("Continue") }
        assertEquals(listOf("Welcome to Premium", "Continue"), view.texts())
        assertEquals(1, view.all().count { it is PLYImageView })
        view.all().first { it.hasOnClickListeners() && it !is android.widget.ImageButton }.performClick()
        waitFor("the view's outcome") { outcome.get() != null }
        assertSame(loaded, outcome.get().presentation)

        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragmentOutcome = AtomicReference<PLYPresentationOutcome>()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, loaded.getFragment { fragmentOutcome.set(it) }).commitNow()
        val content = host.findViewById<View>(android.R.id.content)
        waitFor("the fragment's tree") { content.texts().contains("Continue") }
        assertEquals(listOf("Welcome to Premium", "Continue"), content.texts())
        assertEquals("embedding fetches nothing more", 1, presentationFetches())
        // the app keeps its fragment; closing it reports the outcome to the app
        content.all().first { it is TextView && it.text.toString() == "Continue" }.let { label ->
            generateSequence(label) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        }
        waitFor("the fragment's outcome") { fragmentOutcome.get() != null }
        assertEquals(PLYCloseReason.BUTTON, fragmentOutcome.get().closeReason)
    }
}
