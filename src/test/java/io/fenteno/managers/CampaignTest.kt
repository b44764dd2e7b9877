/*
 * Checks the campaign display rules end to end. A custom event sent through PLYEventManager makes
 * the SDK fetch a presentation and start PLYFlowActivity, and the display then shows up in
 * PLYUserDataStorage as a campaign entity. That stored entity is what
 * PLYCampaignManager.isEligibleForCampaign reads, and the last test drives it directly with
 * hand-made entities so that each date, exposure, impression and frequency rule refuses on its
 * own. setUp and tearDown reset allowCampaigns, the purposes, the stored campaigns and the default
 * dismiss handler, because every test shares the same process-wide singletons.
 */
package io.fenteno.managers

import android.content.Intent
import android.view.View
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.ExposureUnit
import io.fenteno.models.FrequencyUnit
import io.fenteno.models.ImpressionUnit
import io.fenteno.models.PLYCampaign
import io.fenteno.storage.userData.PLYCampaignEntity
import io.fenteno.storage.userData.PLYEventFacts
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.views.StandInApp
import io.fenteno.views.find
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.concurrent.atomic.AtomicReference

/** Campaigns of the stand-in's configuration, triggered by custom events after the start. */
@RunWith(RobolectricTestRunner::class)
class CampaignTest {
    private lateinit var backend: StandInBackend
    private lateinit var sdk: StandInApp

    @Before
    fun setUp() {
        // A new backend per test means presentationFetches counts only this test's requests.
        backend = StandInBackend.start()
        sdk = StandInApp(backend, "stand-in-key")
        // Campaigns must be allowed by the app before a custom event can show one; the first test
        // switches this off to show that it blocks.
        Fenteno.allowCampaigns = true
        // With an empty set the campaign still shows in the first test, while a set holding
        // Campaigns blocks it.
        PLYManager.privacyManager.setDataProcessingPurposes(emptySet())
        // Stored display counts and dates from earlier tests would otherwise trip the frequency
        // cap or the impression cap.
        PLYUserDataStorage.clearCampaigns()
    }

    @After
    fun tearDown() {
        // The handler is a process-wide static, so leaving it set would hand one test's lambda the
        // outcomes of another test.
        Fenteno.defaultDismissHandler = null
        PLYManager.privacyManager.setDataProcessingPurposes(emptySet())
        backend.close()
    }

    /**
     * Counts every logged request whose text contains /presentations, so each event that reaches
     * the backend adds one.
     */
    private fun presentationFetches() = backend.requests().count { it.contains("/presentations") }

    /** Sends [name] as the app's custom event; returns the activity the SDK started, if any. */
    private fun customEvent(name: String): Intent? {
        // Robolectric's shadow application records the activities the SDK starts, and
        // nextStartedActivity hands them out one at a time.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        PLYEventManager.newEvent(PLYEvent.Custom(name))
        var started: Intent? = null
        // runCatching swallows a failed wait, so a blocked event returns null after up to 3
        // seconds instead of failing the test.
        runCatching { sdk.waitFor("a presentation", 3_000) { app.nextStartedActivity?.also { started = it } != null } }
        return started
    }

    @Test
    fun aCampaignEventShowsItsPresentationWithinTheCaps() {
        // The first event is inside every cap, so an intent must come back.
        val intent = customEvent("chapter_finished")!!
        assertEquals(PLYFlowActivity::class.java.name, intent.component?.className)
        // Exactly one fetch so far; the last assertion checks the count is still one, which shows
        // every refusal below happens before any fetch.
        assertEquals(1, presentationFetches())
        // The intent only records the start; the display is recorded once the activity is built.
        val activity = Robolectric.buildActivity(PLYFlowActivity::class.java, intent).setup().get()
        sdk.waitFor("the campaign's display recorded") { PLYUserDataStorage.getCampaignEntity("cmp_chapter") != null }
        val view = activity.find<PLYPresentationView>().single()
        assertEquals("cmp_chapter", view.loadedPresentation?.internalCampaignId)
        assertEquals(1, PLYUserDataStorage.getCampaignEntity("cmp_chapter")!!.displayCount)

        // within the frequency cap (one hour), after the campaign's end date, campaigns not allowed
        // by the app, Campaigns purpose restricted
        assertNull(customEvent("chapter_finished"))
        assertNull(customEvent("season_ended"))
        // Clearing the stored display lifts the frequency cap, so the next two refusals come only
        // from the app switch and from the purpose.
        PLYUserDataStorage.clearCampaigns()
        Fenteno.allowCampaigns = false
        assertNull(customEvent("chapter_finished"))
        Fenteno.allowCampaigns = true
        Fenteno.setDataProcessingPurposes(setOf(PLYDataProcessingPurpose.Campaigns))
        assertNull(customEvent("chapter_finished"))
        // Still one fetch: no blocked event asked the backend for a presentation.
        assertEquals(1, presentationFetches())
    }

    @Test
    fun aClosedCampaignPresentationReachesTheDefaultDismissHandler() {
        val outcome = AtomicReference<PLYPresentationOutcome>()
        // The AtomicReference makes the outcome set by the SDK's callback visible to the test
        // thread that polls it.
        Fenteno.defaultDismissHandler = { outcome.set(it) }
        // an earlier test class's display whose flow never ended left its callback, which a display without onDismissed keeps
        PLYFlowManager.closeCallback = null
        val flow = Robolectric.buildActivity(PLYFlowActivity::class.java, customEvent("chapter_finished")!!).setup()
        sdk.waitFor("the presentation") { flow.get().find<PLYPresentationView>().firstOrNull()?.loadedPresentation != null }
        // The last shown view described as close is the button, and clicking it is what produces
        // PLYCloseReason.BUTTON.
        flow.get().find<View>().last { it.contentDescription == "close" && it.isShown }.performClick()
        sdk.waitFor("finish") { flow.get().isFinishing }
        // The activity is taken through pause, stop and destroy before the wait for the handler.
        flow.pause().stop().destroy()
        sdk.waitFor("the default dismiss handler") { outcome.get() != null }
        assertEquals(PLYCloseReason.BUTTON, outcome.get().closeReason)
        assertEquals("cmp_chapter", outcome.get().presentation?.internalCampaignId)
    }

    @Test
    fun aSecondViewOfAPlacementAddsNoDuplicates() {
        // The arguments are positional: the event name, then name and id pairs for the
        // presentation, placement, audience and campaign (the ids the assertions read), and four
        // trailing nulls.
        val facts = PLYEventFacts(
            "PRESENTATION_VIEWED", "chapter_offer", "pres_chapter_offer", "chapter_end", "plc_chapter_end",
            "readers", "aud_readers", "chapter", "cmp_chapter", null, null, null, null,
        )
        // Placements are cleared so displayCount starts at zero and ends at exactly 2.
        PLYUserDataStorage.clearPlacements()
        PLYUserDataStorage.onPresentationDisplayed(facts, DateUtils.getCurrentDate())
        PLYUserDataStorage.onPresentationDisplayed(facts, DateUtils.getCurrentDate())
        val placement = PLYUserDataStorage.userData.placements.getValue("plc_chapter_end")
        // displayCount grows with each call while each id list keeps a single entry, so a repeated
        // id is not appended again.
        assertEquals(2, placement.displayCount)
        assertEquals(listOf("pres_chapter_offer"), placement.screens)
        assertEquals(listOf("cmp_chapter"), placement.campaigns)
        assertEquals(listOf("aud_readers"), placement.audiences)
    }

    @Test
    fun eachCapBlocksOnItsOwn() {
        // One instant is shared by every eligibility check and by iso, so all offsets are measured
        // from the same moment.
        val now = Date()
        // A negative secondsAgo gives a future date: iso(-60) is one minute ahead.
        fun iso(secondsAgo: Long) = DateUtils.toISO8601(Date(now.time - secondsAgo * 1000))
        // Each call replaces the one stored entity, so each check sees only the latest count,
        // dates and session number; session defaults to the current one.
        fun shown(secondsAgo: Long, count: Int = 1, session: Int = PLYSessionManager.numberOfAppSessions) =
            PLYUserDataStorage.setCampaignEntity(
                PLYCampaignEntity("c", "c", count, firstDisplayDate = iso(secondsAgo), lastDisplayDate = iso(secondsAgo), lastSessionNumber = session)
            )
        // Started a minute ago, with no end date and no caps: each later case copies it and
        // changes a single field.
        val open = PLYCampaign("c", startDate = iso(60))
        PLYUserDataStorage.clearCampaigns()
        // With nothing stored, the open campaign is eligible, so any false below comes from the
        // one field that was changed.
        assertTrue(PLYCampaignManager.isEligibleForCampaign(open, now))
        // dates: not started, ended, no dates at all
        assertFalse(PLYCampaignManager.isEligibleForCampaign(PLYCampaign("c", startDate = iso(-60)), now))
        assertFalse(PLYCampaignManager.isEligibleForCampaign(PLYCampaign("c", endDate = iso(60)), now))
        // A campaign with neither date is refused, so a start date is required.
        assertFalse(PLYCampaignManager.isEligibleForCampaign(PLYCampaign("c"), now))

        // exposure window: thirty days after the first display (in milliseconds beyond an Int)
        val window = open.copy(exposureWindow = PLYCampaign.ExposureWindow(ExposureUnit.SECONDS, 2_592_000))
        // 2,592,000 s times 1000 is 2,592,000,000 ms, above Int.MAX_VALUE (2,147,483,647), so the
        // window must be computed in Long to stay positive; a first display 900 s ago is well
        // inside it.
        shown(secondsAgo = 900)
        assertTrue(PLYCampaignManager.isEligibleForCampaign(window, now))
        // 2,600,000 s is past the 2,592,000 s window measured from the first display, so the
        // campaign is refused.
        shown(secondsAgo = 2_600_000)
        assertFalse(PLYCampaignManager.isEligibleForCampaign(window, now))

        // impression cap: two displays
        val impressions = open.copy(impressionCap = PLYCampaign.ImpressionCap(ImpressionUnit.DISPLAYS, 2))
        // A count of 1 is under the cap of 2 and is allowed; a count of 2 reaches the cap and is
        // refused, so displays already made count toward it.
        shown(secondsAgo = 900, count = 1)
        assertTrue(PLYCampaignManager.isEligibleForCampaign(impressions, now))
        shown(secondsAgo = 900, count = 2)
        assertFalse(PLYCampaignManager.isEligibleForCampaign(impressions, now))

        // frequency cap in seconds and in app sessions
        val seconds = open.copy(frequencyCap = PLYCampaign.FrequencyCap(FrequencyUnit.SECONDS, 600))
        // With a 600 s cap, a display 300 s ago is inside the cap and refuses; one 900 s ago is
        // outside it and allows.
        shown(secondsAgo = 300)
        assertFalse(PLYCampaignManager.isEligibleForCampaign(seconds, now))
        shown(secondsAgo = 900)
        assertTrue(PLYCampaignManager.isEligibleForCampaign(seconds, now))
        // With a two-session cap, a display one session back refuses and one two sessions back
        // allows, so the gap must be at least 2.
        val sessions = open.copy(frequencyCap = PLYCampaign.FrequencyCap(FrequencyUnit.APP_SESSIONS, 2))
        shown(secondsAgo = 900, session = PLYSessionManager.numberOfAppSessions - 1)
        assertFalse(PLYCampaignManager.isEligibleForCampaign(sessions, now))
        shown(secondsAgo = 900, session = PLYSessionManager.numberOfAppSessions - 2)
        assertTrue(PLYCampaignManager.isEligibleForCampaign(sessions, now))
    }
}
