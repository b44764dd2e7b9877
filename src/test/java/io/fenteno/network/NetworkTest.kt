/*
 * Runs the SDK's HTTP layer against StandInBackend. The tests cover configuration and product
 * fetches under a refused and an accepted API key, NetworkLimitationInterceptor throttling a
 * repeated restricted call, and event batches with a resend of unacknowledged events. The last two
 * tests check the identity and context headers each call carries. Most tests build the SDK through
 * useKey; the last two start it through the Paywall harness, which then takes over closing the
 * backend. PLYManager and PLYEventManager live for the whole process, so setUp and tearDown clear
 * the configuration, the interceptor's last request, queued events, the vendor user id and the
 * redemption manager.
 */
package io.fenteno.network

import android.net.Uri
import io.fenteno.common.Paywall
import io.fenteno.common.sha1
import io.fenteno.ext.Fenteno
import io.fenteno.ext.FentenoBuilder
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.PLYEvent
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYError
import io.fenteno.stubs.backend.StandInBackend
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The SDK's backend calls and event batches against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {

    private lateinit var backend: StandInBackend
    private var app: Paywall? = null

    @Before
    fun setUp() {
        backend = StandInBackend.start()
        // A default PLYConfiguration is the baseline that the refused-key case checks is left
        // unchanged.
        PLYManager.configuration = PLYConfiguration()
        // Clearing lastRequest drops throttling state from earlier calls; tests clear it again
        // before calls that must not be throttled.
        NetworkLimitationInterceptor.lastRequest = null
        // events left queued by an earlier test class (same process) would join this test's batches
        runBlocking { PLYEventManager.eventsChannel.storage.clear() }
        // Starting retryCount at zero makes the first resend in the batching test report
        // x-events-batch-retry-count 1.
        PLYEventManager.eventsChannel.retryCount = 0
    }

    /**
     * When an app was started, Paywall closes the backend itself; the backend is closed directly
     * only when no app exists.
     */
    @After
    fun tearDown() {
        // the harness also puts back the running mode it set
        app?.close() ?: backend.close()
        // the user and a redemption in progress (which holds campaign events back) stay in the process
        PLYManager.storage.vendorUserId = null
        PLYManager.redemptionManager.close()
    }

    private fun useKey(key: String) {
        // Each call rebuilds the SDK with the given key and points it at the backend's URL.
        Fenteno.Builder(RuntimeEnvironment.getApplication()).apiKey(key).proxy(backend.url()).build()
    }

    @Test
    fun configurationAndProductsFromTheBackend() = runBlocking {
        useKey("unknown-key")
        // A refused configuration leaves the in-memory configuration at its default and stores
        // nothing.
        assertEquals(403, PLYManager.apiService.getConfiguration().code())
        assertEquals(PLYConfiguration(), PLYManager.configuration)
        assertNull(PLYManager.storage.configuration)
        // fetchProducts surfaces the refusal as PLYError.Network carrying the HTTP code.
        try {
            PLYProductsManager.fetchProducts()
            fail("403 expected")
        } catch (e: PLYError.Network) {
            assertEquals(403, e.code)
        }

        // Cleared so the accepted-key call is not throttled after the refused one.
        NetworkLimitationInterceptor.lastRequest = null
        useKey("stand-in-key")
        assertEquals(200, PLYManager.apiService.getConfiguration().code())
        assertEquals(5, PLYManager.configuration.eventsBatchMaxSize)
        // The stored configuration is the raw JSON, so the field appears under its snake_case
        // name.
        assertTrue(PLYManager.storage.configuration!!.contains("\"events_batch_max_size\":5"))
        val plan = PLYProductsManager.fetchProducts().single().plans.first()
        assertEquals("premium_monthly", plan.vendorId)
        assertEquals("free-trial", plan.getPromoOffer("first_month_free")?.storeOfferId)
    }

    @Test
    fun repeatedRestrictedCallIsThrottledUnlessNoCache() = runBlocking {
        useKey("stand-in-key")
        // The calls below go through PLYApiRepository's client, where the throttle raises
        // TooManyRequestException.
        PLYManager.apiService.getConfiguration() // threshold of the stand-in: 1000 ms
        val client = PLYApiRepository.httpClient
        fun call(path: String, noCache: Boolean = false) = client.newCall(
            Request.Builder().url(backend.url() + path)
                .apply { if (noCache) header("Cache-Control", "no-cache") }
                .build(),
        ).execute().use { it.code }
        val configuration = "app/0000000000000000000000000000000000000000/configuration"
        // The first request to this path gets through and the backend refuses it with 403.
        assertEquals(403, call(configuration))
        // An identical request right after is stopped on the client with TooManyRequestException
        // and never reaches the backend.
        try {
            call(configuration)
            fail("throttled call expected")
        } catch (_: TooManyRequestException) {
        }
        // A no-cache header lets the same request through.
        assertEquals(403, call(configuration, noCache = true))
        // This path is refused twice and both calls still reach the backend, so only some paths
        // are throttled: the configuration path is, this one is not.
        assertEquals(403, call("app/0000000000000000000000000000000000000000/other"))
        assertEquals(403, call("app/0000000000000000000000000000000000000000/other"))
    }

    @Test
    fun trackedEventsAreBatchedAndUnacknowledgedOnesSentAgain() {
        useKey("stand-in-key")
        runBlocking { PLYManager.apiService.getConfiguration() }
        // The saved tracked events decide what is sent, which keeps the custom not_tracked event
        // out of every batch.
        PLYManager.storage.saveTrackedEvents(PLYManager.configuration.trackedEvents)
        // The backend will not acknowledge the first APP_UPDATED it receives, so the SDK has to
        // send it again.
        backend.unacknowledgeOnce("APP_UPDATED")

        PLYEventManager.newEvent(PLYEvent.AppUpdated())
        PLYEventManager.newEvent(PLYEvent.AppConfigured())
        PLYEventManager.newEvent(PLYEvent.Custom("not_tracked"))

        // Polls for up to 15 s until a second APP_UPDATED, the resend, arrives.
        val deadline = System.currentTimeMillis() + 15_000
        while (backend.events().count { it.eventName == "APP_UPDATED" } < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
        }
        val events = backend.events()
        // one batch of both tracked events, then the unacknowledged one alone, with the same id
        assertEquals(setOf("APP_UPDATED", "APP_CONFIGURED"), events.take(2).map { it.eventName }.toSet())
        // The first batch carries both tracked events.
        assertEquals("2", events[0].headers["x-events-batch-size"])
        // Three in all: two in the first batch, one resend, and no not_tracked.
        assertEquals(3, events.size)
        // The resend keeps the original event id and reports one retry.
        assertEquals(events.first { it.eventName == "APP_UPDATED" }.eventId, events[2].eventId)
        assertEquals("1", events[2].headers["x-events-batch-retry-count"])
        assertTrue(events.all { it.endpoint == "events" })
    }

    /** Starts the SDK as an app does (the Paywall harness), with [configure]'s settings. */
    private fun startApp(configure: FentenoBuilder.() -> Unit) = Paywall(backend, configure).also {
        app = it
        // Hands the harness app to the redemption manager as the foreground activity; tearDown
        // closes that manager again.
        PLYManager.redemptionManager.onForegroundActivity(it.app)
    }

    /**
     * Headers of the last request to /app/<sha1 of the key>/<name>, or null if no such request was
     * made.
     */
    private fun headersOf(name: String) = backend.headersOf("/app/${"stand-in-key".sha1()}/$name")

    @Test
    fun backendCallsCarryTheContextAndTheUsersIds() {
        val app = startApp {
            userId("user-9")
            // The deep link starts a redemption, so a redemptions request is made alongside the
            // events.
            handleDeeplink(Uri.parse("myapp://ply/redeem?token=wr_valid_7f3a"))
        }
        app.waitFor("events and redemption") { headersOf("events") != null && headersOf("redemptions") != null }
        for (name in listOf("configuration", "events", "redemptions")) {
            val headers = headersOf(name)!!
            assertEquals(name, "user-9", headers["x-vendor-user-id"])
            // The anonymous id is sent together with the vendor id, and the language header
            // matches the SDK's language tag.
            assertEquals(name, Fenteno.anonymousUserId, headers["x-anonymous-user-id"])
            assertEquals(name, PLYManager.getLanguage().toLanguageTag(), headers["x-language"])
        }
        // the session starts at the end of the start (the test thread holds the main thread, where it would change)
        val session = PLYSessionManager.sessionId
        // Cleared so the products call below is not throttled.
        NetworkLimitationInterceptor.lastRequest = null
        runBlocking { PLYManager.apiService.getProducts() }
        // The session id read after the start is the one the products call sends.
        assertEquals(session.toString(), headersOf("products")!!["x-session-id"])
    }

    @Test
    fun restrictedIdentificationLeavesTheIdsOut() {
        startApp { userId("user-9") }
        // Restricting IdentifiedAnalytics must drop both user ids while the purpose is still named
        // in x-data-processing-purposes.
        Fenteno.setDataProcessingPurposes(setOf(PLYDataProcessingPurpose.IdentifiedAnalytics))
        NetworkLimitationInterceptor.lastRequest = null
        runBlocking { PLYManager.apiService.getConfiguration() }
        val headers = headersOf("configuration")!!
        // Reset straight after the call, once the headers are captured, so later code runs
        // unrestricted.
        Fenteno.setDataProcessingPurposes(emptySet())
        assertEquals("identified-analytics", headers["x-data-processing-purposes"])
        assertNull(headers["x-vendor-user-id"])
        assertNull(headers["x-anonymous-user-id"])
    }
}
