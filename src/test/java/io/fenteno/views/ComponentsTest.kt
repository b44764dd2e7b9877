package io.fenteno.views

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.views.presentation.views.PLYImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/** The stand-in's `components` placement: a separator, a Lottie animation and a carousel with autoplay. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComponentsTest {
    private lateinit var backend: StandInBackend
    private lateinit var sdk: StandInApp
    private lateinit var screen: View

    @Before
    fun setUp() {
        backend = StandInBackend.start()
        sdk = StandInApp(backend, "stand-in-key")
        // the clock moves only as the test says: no animation frame (Lottie's, a page turn's) moves it by itself
        ShadowChoreographer.setPaused(true)
        // Every lookup in these tests starts from the flow activity's decor view, which show()
        // returns after the presentation has loaded.
        screen = sdk.show("components").window.decorView
        // waitFor's own idle() runs only tasks that are already due. The idle(16) on each poll
        // moves the paused clock forward one frame's length, so that delayed tasks and frames can
        // run.
        sdk.waitFor("the components") { idle(16); views<TextView>().any { it.text.toString() == "Continue" } }
    }

    @After
    fun tearDown() {
        // The paused state is global to the process, so it is turned off again here. Later test
        // classes then get frames in the normal way.
        ShadowChoreographer.setPaused(false)
        backend.close()
    }

    private inline fun <reified T : View> views() = screen.all().filterIsInstance<T>()
    /**
     * single() throws when no TextView or more than one shows exactly this text, so a duplicated
     * label fails the test.
     */
    private fun label(text: String) = views<TextView>().single { it.text.toString() == text }
    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due up to then.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun everythingBelowTheSeparatorIsOnTheScreen() {
        idle(100)
        val below = listOf(views<PLYImageView>().single(), label("Below the line"), views<LottieAnimationView>().single(),
            label("Page 1"), label("Continue"))
        for (view in below) {
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            // This checks the bottom edge against the decor view's height. For example, a view at
            // y=1700 with height 200 on an 1800-pixel screen fails, because 1900 > 1800.
            assertTrue("$view at ${at[1]}", view.isShown && view.height > 0 && at[1] + view.height <= screen.height)
        }
    }

    @Test
    fun theLottieAnimationDrawsFrames() {
        val lottie = views<LottieAnimationView>().single()
        // a frame lifts a pending layout's barrier, which holds back Lottie's posted result
        sdk.waitFor("the animation") { idle(16); lottie.composition != null }
        // Draws the view's current state into a fresh bitmap of its own size. createBitmap throws
        // if the view was laid out with zero width or height.
        fun frame() = Bitmap.createBitmap(lottie.width, lottie.height, Bitmap.Config.ARGB_8888).also { lottie.draw(Canvas(it)) }
        val first = frame()
        sdk.waitFor("the animation to play") { idle(100); lottie.progress > 0.2f }
        // the animation's dot, in its fill colour, moved between the two frames
        assertTrue((0 until first.width).any { x -> first.getPixel(x, first.height / 2) == 0xFF3366FF.toInt() })
        // The second frame is drawn after progress has passed 0.2, so its pixels must differ from
        // the first frame's.
        assertFalse(first.sameAs(frame()))
    }

    @Test
    fun theCarouselShowsItsFirstPageAndTurnsToTheSecondAfterItsInterval() {
        val pager = views<HorizontalScrollView>().single()
        // The dot row is taken to be the second child of the pager's parent; if the layout
        // differs, the casts fail.
        val dots = (pager.parent as ViewGroup).getChildAt(1) as ViewGroup
        // Returns the indices of the dots whose GradientDrawable fill has the same colour value as
        // the Lottie check. Because it is a list, having no active dot or several active dots also
        // fails the equality checks.
        fun activeDot() = (0 until dots.childCount)
            .filter { (dots.getChildAt(it).background as GradientDrawable).color!!.defaultColor == 0xFF3366FF.toInt() }
        idle(100)
        assertEquals(3, dots.childCount)
        assertEquals(0, pager.scrollX)
        assertEquals(listOf(0), activeDot())
        // After 2,100 ms in total, the indicator must already point at index 1. The scroll may
        // still be animating, so it is waited for separately below.
        idle(2_000)
        assertEquals(listOf(1), activeDot())
        // The page container is the label's parent, and its left edge is the scrollX at which page
        // 2 is fully in place.
        val page2 = label("Page 2").parent as View
        sdk.waitFor("the second page") { idle(100); pager.scrollX == page2.left }
    }
}
