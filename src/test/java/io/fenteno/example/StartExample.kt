package io.fenteno.example

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import androidx.startup.InitializationProvider
import io.fenteno.ext.Fenteno
import io.fenteno.ext.FentenoUserAttribute
import io.fenteno.ext.PLYDataProcessingLegalBasis
import io.fenteno.ext.PLYDataProcessingPurpose
import io.fenteno.ext.UserAttributeListener
import io.fenteno.models.PLYError
import io.fenteno.providers.InitializerProvider
import io.fenteno.storage.userData.PLYUserAttributeSource
import io.fenteno.storage.userData.PLYUserAttributeType
import io.fenteno.stubs.backend.StandInBackend
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

/**
 * README example of the start: does the app's part under Robolectric. It starts the stand-in backend
 * (stubs/backend) on this machine, then, as Android starts an app, the manifest's providers and an activity
 * that starts the SDK with `Fenteno { }` pointed at the stand-in through `proxy(...)`, and prints what
 * `onInitialized` reported and what the stand-in received.
 * Run with `mvn -B test -Dtest=StartExample -Dexample.apiKey=stand-in-key` (the stand-in refuses other keys).
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /** The app's activity: it starts the SDK when created. */
    class AppActivity : Activity() {
        /**
         * Robolectric creates this activity, so it reads its settings from the companion object.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            Fenteno {
                context(applicationContext)
                apiKey(apiKey)
                proxy(backendUrl)
                onInitialized { error -> reported.set(Result.success(error)) }
            }
        }
    }

    @Test
    fun run() {
        StandInBackend.start().use { backend ->
            backendUrl = backend.url()
            // The manifest's providers run before any activity, as at app start.
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            Robolectric.setupContentProvider(InitializerProvider::class.java)
            Robolectric.buildActivity(AppActivity::class.java).setup()
            val deadline = System.currentTimeMillis() + 20_000
            // Polls for up to 20 s without failing; a timeout then prints "null (started)".
            while (reported.get() == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            println("onInitialized: ${reported.get()?.getOrNull()?.let { "${it::class.simpleName}: ${it.message}" } ?: "null (started)"}")
            // The attribute step runs only when the start reported no error.
            if (reported.get() == Result.success(null)) userAttributesStep()
            // events are sent in batches, at the latest after the configured interval
            Thread.sleep(5_000)
            println("stand-in received:")
            backend.requests().forEach { println("  $it") }
            println("events: ${backend.events().map { it.eventName }}")
        }
    }

    /** Step after the start: user attributes of a few types, an increment, then Personalization restricted. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun userAttributesStep() {
        // Blocks until the Deferred completes, idling the main looper in case completion needs
        // main-thread work.
        fun <T> Deferred<T>.done(): T {
            while (!isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
            return getCompleted()
        }
        // Arrays are printed by content, not by identity.
        fun show(value: Any) = if (value is Array<*>) value.contentToString() else value.toString()
        Fenteno.userAttributeListener = object : UserAttributeListener {
            override fun onUserAttributeSet(key: String, type: PLYUserAttributeType, value: Any, source: PLYUserAttributeSource) =
                println("listener: set $key ($type) = ${show(value)}")
            override fun onUserAttributeRemoved(key: String, source: PLYUserAttributeSource) = println("listener: removed $key")
        }
        FentenoUserAttribute.set("name", "Ada").done()
        FentenoUserAttribute.set("age", 36).done()
        FentenoUserAttribute.set("pro", true).done()
        FentenoUserAttribute.set("tags", arrayOf("early", "beta")).done()
        // Only this attribute is given a legal basis, ESSENTIAL.
        FentenoUserAttribute.set("plan", "gold", PLYDataProcessingLegalBasis.ESSENTIAL).done()
        FentenoUserAttribute.increment("visits", 2).done()
        println("getAll: ${FentenoUserAttribute.getAll().mapValues { show(it.value) }}")
        Fenteno.setDataProcessingPurposes(setOf(PLYDataProcessingPurpose.Personalization))
        // Runs work posted by the purpose change before the next set.
        shadowOf(Looper.getMainLooper()).idle()
        // Prints what the set returned while Personalization is restricted.
        println("set city with Personalization restricted: ${FentenoUserAttribute.set("city", "Paris").done()}")
        println("getAll: ${FentenoUserAttribute.getAll().mapValues { show(it.value) }}")
    }

    companion object {
        val apiKey: String = System.getProperty("example.apiKey", "stand-in-key")
        var backendUrl = ""
        /**
         * Static, so the activity's callback and the test share it.
         */
        val reported = AtomicReference<Result<PLYError?>>()
    }
}
