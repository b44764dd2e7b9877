package io.fenteno.network

import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYProductsManager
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

    @Before
    fun setUp() {
        backend = StandInBackend.start()
        PLYManager.configuration = PLYConfiguration()
        NetworkLimitationInterceptor.lastRequest = null
        // events left queued by an earlier test class (same process) would join this test's batches
        runBlocking { PLYEventManager.eventsChannel.storage.clear() }
        PLYEventManager.eventsChannel.retryCount = 0
    }

    @After
    fun tearDown() = backend.close()

    private fun useKey(key: String) {
        Fenteno.Builder(RuntimeEnvironment.getApplication()).apiKey(key).proxy(backend.url()).build()
    }

    @Test
    fun configurationAndProductsFromTheBackend() = runBlocking {
        useKey("unknown-key")
        assertEquals(403, PLYManager.apiService.getConfiguration().code())
        assertEquals(PLYConfiguration(), PLYManager.configuration)
        assertNull(PLYManager.storage.configuration)
        try {
            PLYProductsManager.fetchProducts()
            fail("403 expected")
        } catch (e: PLYError.Network) {
            assertEquals(403, e.code)
        }

        NetworkLimitationInterceptor.lastRequest = null
        useKey("stand-in-key")
        assertEquals(200, PLYManager.apiService.getConfiguration().code())
        assertEquals(5, PLYManager.configuration.eventsBatchMaxSize)
        assertTrue(PLYManager.storage.configuration!!.contains("\"events_batch_max_size\":5"))
        val plan = PLYProductsManager.fetchProducts().single().plans.first()
        assertEquals("premium_monthly", plan.vendorId)
        assertEquals("free-trial", plan.getPromoOffer("first_month_free")?.storeOfferId)
    }

    @Test
    fun repeatedRestrictedCallIsThrottledUnlessNoCache() = runBlocking {
        useKey("stand-in-key")
        PLYManager.apiService.getConfiguration() // threshold of the stand-in: 1000 ms
        val client = PLYApiRepository.httpClient
        fun call(path: String, noCache: Boolean = false) = client.newCall(
            Request.Builder().url(backend.url() + path)
                .apply { if (noCache) header("Cache-Control", "no-cache") }
                .build(),
        ).execute().use { it.code }
        val configuration = "app/0000000000000000000000000000000000000000/configuration"
        assertEquals(403, call(configuration))
        try {
            call(configuration)
            fail("throttled call expected")
        } catch (_: TooManyRequestException) {
        }
        assertEquals(403, call(configuration, noCache = true))
        assertEquals(403, call("app/0000000000000000000000000000000000000000/other"))
        assertEquals(403, call("app/0000000000000000000000000000000000000000/other"))
    }

    @Test
    fun trackedEventsAreBatchedAndUnacknowledgedOnesSentAgain() {
        useKey("stand-in-key")
        runBlocking { PLYManager.apiService.getConfiguration() }
        PLYManager.storage.saveTrackedEvents(PLYManager.configuration.trackedEvents)
        backend.unacknowledgeOnce("APP_UPDATED")

        PLYEventManager.newEvent(PLYEvent.AppUpdated())
        PLYEventManager.newEvent(PLYEvent.AppConfigured())
        PLYEventManager.newEvent(PLYEvent.Custom("not_tracked"))

        val deadline = System.currentTimeMillis() + 15_000
        while (backend.events().count { it.eventName == "APP_UPDATED" } < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
        }
        val events = backend.events()
        // one batch of both tracked events, then the unacknowledged one alone, with the same id
        assertEquals(setOf("APP_UPDATED", "APP_CONFIGURED"), events.take(2).map { it.eventName }.toSet())
        assertEquals("2", events[0].headers["x-events-batch-size"])
        assertEquals(3, events.size)
        assertEquals(events.first { it.eventName == "APP_UPDATED" }.eventId, events[2].eventId)
        assertEquals("1", events[2].headers["x-events-batch-retry-count"])
        assertTrue(events.all { it.endpoint == "events" })
    }
}
