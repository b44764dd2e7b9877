package io.fenteno.ext

import android.app.Activity
import android.os.Looper
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.PLYError
import io.fenteno.network.NetworkLimitationInterceptor
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.storage.userData.PLYUserData
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.views.launchApp
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Instant
import java.util.Date
import java.util.concurrent.atomic.AtomicReference

/** Runs the main looper (the SDK's scope dispatches there) until [done] holds. */
internal fun idleUntil(what: String, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

@OptIn(ExperimentalCoroutinesApi::class)
internal fun <T> Deferred<T>.result(): T {
    idleUntil("a deferred result") { isCompleted }
    return getCompleted()
}

/** Starts the SDK as an app does (`Fenteno { }`) against [backend]; a second call is a new process-like run. */
internal fun startSdk(backend: StandInBackend) {
    // what a new process would not have: the started flag, the last configuration call, user data and purposes in memory
    PLYManager.configurationManager.cancel()
    NetworkLimitationInterceptor.lastRequest = null
    PLYSessionManager.sdkStarted = false
    PLYUserDataStorage.userData = PLYUserData()
    PLYManager.privacyManager._dataProcessingPurposes.clear()
    val reported = AtomicReference<Result<PLYError?>>()
    Fenteno {
        context(RuntimeEnvironment.getApplication())
        apiKey("stand-in-key")
        proxy(backend.url())
        onInitialized { error -> reported.set(Result.success(error)) }
    }
    idleUntil("onInitialized") { reported.get() != null }
    assertNull(reported.get().getOrThrow())
}

/** Waits for the debounced save to write user_data.json with [text] in it (or without, if [present] is false). */
internal fun awaitSaved(text: String, present: Boolean = true) = idleUntil("user_data.json ${if (present) "with" else "without"} $text") {
    File(PLYUserDataStorage.folder, "user_data.json").let { it.exists() && it.readText().contains(text) == present }
}

/** An app launched and started against [backend], with no purposes restricted and no attributes kept. */
internal fun launchWithoutAttributes(backend: StandInBackend) {
    launchApp<Activity>()
    startSdk(backend)
    Fenteno.setDataProcessingPurposes(emptySet())
    FentenoUserAttribute.clearAll().result()
}

/** User attributes as an app keeps them (FentenoUserAttribute), against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class FentenoUserAttributeTest {
    private lateinit var backend: StandInBackend
    private val heard = mutableListOf<String>()

    @Before
    fun setUp() {
        backend = StandInBackend.start()
        launchWithoutAttributes(backend)
        Fenteno.userAttributeListener = object : UserAttributeListener {
            override fun onUserAttributeSet(key: String, type: PLYUserAttributeType, value: Any, source: PLYUserAttributeSource) {
                heard += "set $key $type"
            }

            override fun onUserAttributeRemoved(key: String, source: PLYUserAttributeSource) {
                heard += "removed $key"
            }
        }
    }

    @After
    fun tearDown() {
        Fenteno.userAttributeListener = null
        backend.close()
    }

    @Test
    fun attributesOfEachTypeAreKeptAcrossARestart() {
        val date = Date(1_700_000_000_000)
        val instant = Instant.parse("2026-01-02T03:04:05Z")
        assertTrue(FentenoUserAttribute.set("name", "Ada").result())
        assertTrue(FentenoUserAttribute.set("age", 36).result())
        assertTrue(FentenoUserAttribute.set("score", 1.5f).result())
        assertTrue(FentenoUserAttribute.set("pro", true).result())
        assertTrue(FentenoUserAttribute.set("signup", date).result())
        assertTrue(FentenoUserAttribute.set("seen", instant).result())
        assertTrue(FentenoUserAttribute.set("tags", arrayOf("a", "b")).result())
        assertTrue(FentenoUserAttribute.set("levels", arrayOf(1, 2)).result())
        assertTrue(FentenoUserAttribute.set("ratios", arrayOf(0.5f)).result())
        assertTrue(FentenoUserAttribute.set("flags", arrayOf(true, false)).result())
        assertTrue(FentenoUserAttribute.setMultiple(mapOf("city" to "Paris", "visits" to 3)).result())
        assertEquals("set name STRING", heard.first())
        assertEquals(12, heard.size)

        awaitSaved("visits")
        startSdk(backend)
        assertEquals(12, FentenoUserAttribute.getAll().size)
        assertEquals("Ada", FentenoUserAttribute.get("name"))
        assertEquals(36, FentenoUserAttribute.get("age"))
        assertEquals(1.5f, FentenoUserAttribute.get("score"))
        assertEquals(true, FentenoUserAttribute.get("pro"))
        assertEquals(date, FentenoUserAttribute.get("signup"))
        assertEquals(instant, FentenoUserAttribute.get("seen"))
        assertArrayEquals(arrayOf("a", "b"), FentenoUserAttribute.get("tags") as Array<*>)
        assertArrayEquals(arrayOf(1, 2), FentenoUserAttribute.get("levels") as Array<*>)
        assertArrayEquals(arrayOf(0.5f), FentenoUserAttribute.get("ratios") as Array<*>)
        assertArrayEquals(arrayOf(true, false), FentenoUserAttribute.get("flags") as Array<*>)
        assertEquals("Paris", FentenoUserAttribute.get("city"))
        assertEquals(3, FentenoUserAttribute.get("visits"))
    }

    @Test
    fun incrementDecrementAndClear() {
        assertTrue(FentenoUserAttribute.increment("count", 5).result())
        assertTrue(FentenoUserAttribute.increment("count").result())
        assertTrue(FentenoUserAttribute.decrement("count", 2).result())
        assertEquals(4, FentenoUserAttribute.get("count"))
        FentenoUserAttribute.set("name", "Ada").result()
        assertFalse(FentenoUserAttribute.increment("name").result())
        assertFalse(FentenoUserAttribute.decrement("name").result())
        assertEquals("Ada", FentenoUserAttribute.get("name"))
        // unsupported values are refused, the rest of the map is set
        assertFalse(FentenoUserAttribute.setMultiple(mapOf("list" to listOf(1), "city" to "Paris")).result())
        assertEquals(setOf("count", "name", "city"), FentenoUserAttribute.getAll().keys)

        awaitSaved("city")
        heard.clear()
        assertTrue(FentenoUserAttribute.clear("name").result())
        assertNull(FentenoUserAttribute.get("name"))
        assertEquals(listOf("removed name"), heard)
        assertTrue(FentenoUserAttribute.clearAll().result())
        assertTrue(FentenoUserAttribute.getAll().isEmpty())
        assertEquals(setOf("removed name", "removed count", "removed city"), heard.toSet())

        awaitSaved("count", present = false)
        startSdk(backend)
        assertTrue(FentenoUserAttribute.getAll().isEmpty())
    }
}
