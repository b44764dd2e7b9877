package io.fenteno.ext

import android.app.Activity
import android.os.Looper
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYError
import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.views.launchApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

/** The start as an app runs it (`Fenteno { }`), against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() {
        backend = StandInBackend.start()
        // as Android starts an app: the manifest's providers, then an activity in the foreground
        launchApp<Activity>()
        // a start left waiting by an earlier test class (same process) must not hold this one
        PLYManager.configurationManager.cancel()
        PLYSessionManager.sdkStarted = false
    }

    @After
    fun tearDown() = backend.close()

    private fun start(key: String?, withContext: Boolean = true): PLYError? {
        val reported = AtomicReference<Result<PLYError?>>()
        Fenteno {
            if (withContext) context(RuntimeEnvironment.getApplication())
            key?.let { apiKey(it) }
            proxy(backend.url())
            onInitialized { error -> reported.set(Result.success(error)) }
        }
        val deadline = System.currentTimeMillis() + 20_000
        while (reported.get() == null) {
            check(System.currentTimeMillis() < deadline) { "onInitialized was not called" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return reported.get().getOrThrow()
    }

    @Test
    fun startsWithAKnownKeyAndTellsTheBackend() {
        assertNull(start("stand-in-key"))
        assertTrue(PLYManager.isConfigured())
        assertTrue(backend.requests().any { it.endsWith("/configuration") })
        assertTrue(backend.requests().any { it.endsWith("/products") })
        val deadline = System.currentTimeMillis() + 10_000
        while (backend.events().none { it.eventName == "APP_CONFIGURED" }) {
            check(System.currentTimeMillis() < deadline) { "APP_CONFIGURED not delivered: ${backend.events()}" }
            Thread.sleep(50)
        }
    }

    @Test
    fun refusedStartsReportTheirError() {
        assertSame(PLYError.Configuration, start("stand-in-key", withContext = false))
        assertEquals("API key not set", start("  ")?.message)

        PLYManager.storage.configuration = "{}"
        val refused = start("unknown-key")
        assertTrue(refused is PLYError.Network)
        assertEquals(403, (refused as PLYError.Network).code)
        assertNull(PLYManager.storage.configuration)
        assertTrue(!PLYManager.isConfigured())
    }
}
