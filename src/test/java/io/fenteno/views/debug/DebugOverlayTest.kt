package io.fenteno.views.debug

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import io.fenteno.ext.Fenteno
import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.telemetry.TelemetryDebugPreferences
import io.fenteno.telemetry.TelemetryToggleState
import io.fenteno.views.StandInApp
import io.fenteno.views.all
import io.fenteno.views.find
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The debug button over a presentation, when the configuration ("debug-key") enables it. */
@RunWith(RobolectricTestRunner::class)
class DebugOverlayTest {
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() {
        // the activities Robolectric builds get a context of their own, with a display, as on a device
        System.setProperty("robolectric.createActivityContexts", "true")
        backend = StandInBackend.start()
        // Debug mode is process-wide, so every test begins and ends with it off.
        Fenteno.setDebugMode(false)
    }

    @After
    fun tearDown() {
        System.clearProperty("robolectric.createActivityContexts")
        Fenteno.setDebugMode(false)
        backend.close()
    }

    private fun View.touch(action: Int, x: Float, y: Float) {
        // Down and event time are the same instant; each event idles 500 ms so its handlers run
        // before the next.
        val now = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun View.centreOnScreen(): Pair<Float, Float> {
        val at = IntArray(2).also { getLocationOnScreen(it) }
        return at[0] + width / 2f to at[1] + height / 2f
    }

    @Test
    fun theButtonOpensTheSheetAndIsDroppedOnTheBin() {
        val sdk = StandInApp(backend, "debug-key")
        Fenteno.setDebugMode(true)
        val flow = sdk.show("chapter")
        val fab = flow.find<DebugFabButton>().single()
        // The button is placed after the presentation appears, so its visibility is awaited.
        sdk.waitFor("the button placed") { fab.visibility == View.VISIBLE }

        // a tap opens the sheet
        val (x, y) = fab.centreOnScreen()
        fab.touch(MotionEvent.ACTION_DOWN, x, y)
        fab.touch(MotionEvent.ACTION_UP, x, y)
        val sheet = flow.supportFragmentManager.findFragmentByTag("PLYDebugSheet") as DebugBottomSheet
        val rows = sheet.requireView().all()
        // The sheet lists the debug switch before the telemetry switch.
        val (debugSwitch, telemetrySwitch) = rows.filterIsInstance<SwitchCompat>()

        // telemetry switch: shown on (debug mode), turned off
        assertTrue(telemetrySwitch.isChecked)
        telemetrySwitch.performClick()
        assertEquals(TelemetryToggleState.OFF, TelemetryDebugPreferences.clientToggleState(flow))

        // copying the campaign id
        rows.tap("CAMPAIGN ID")
        val clipboard = flow.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // For this placement the copied campaign id is "chapter".
        assertEquals("chapter", clipboard.primaryClip!!.getItemAt(0).text)

        // debug switch: off removes the button, on brings it back
        debugSwitch.performClick()
        assertFalse(Fenteno.isDebugMode())
        assertTrue(flow.find<DebugFabButton>().isEmpty())
        debugSwitch.performClick()
        assertTrue(Fenteno.isDebugMode())
        val again = flow.find<DebugFabButton>().single()
        sdk.waitFor("the button placed") { again.visibility == View.VISIBLE }

        // dragged onto the bin: both go
        val (fx, fy) = again.centreOnScreen()
        again.touch(MotionEvent.ACTION_DOWN, fx, fy)
        val (bx, by) = again.trashBin.centreOnScreen()
        again.touch(MotionEvent.ACTION_MOVE, bx, by)
        again.touch(MotionEvent.ACTION_UP, bx, by)
        assertTrue(flow.find<DebugFabButton>().isEmpty())
        assertTrue(flow.find<DebugTrashBin>().isEmpty())

        // playing the presentation's connection (a close) closes the sheet and the presentation
        rows.tap("CONNECTION 0")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(sheet.isDetached || !sheet.isAdded)
        assertTrue(flow.isFinishing)
    }

    /** Taps the action icon of the sheet's row labelled [label]. */
    private fun List<View>.tap(label: String) {
        // A label's grandparent is taken to be its row, which holds a single action icon.
        val row = filterIsInstance<TextView>().first { it.text == label }.parent.parent as android.view.ViewGroup
        row.all().filterIsInstance<AppCompatImageView>().single().performClick()
    }

    @Test
    fun noButtonWithoutTheConfigurationOrDebugMode() {
        // debug mode off, configuration on
        val sdk = StandInApp(backend, "debug-key")
        assertTrue(sdk.show("chapter").find<DebugFabButton>().isEmpty())
        // debug mode on, configuration off
        val plain = StandInApp(backend, "stand-in-key")
        Fenteno.setDebugMode(true)
        assertTrue(plain.show("chapter").find<DebugFabButton>().isEmpty())
    }
}
