package io.fenteno.example

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import androidx.startup.InitializationProvider
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYWebRedemptionListener
import io.fenteno.models.PLYWebRedemptionResult
import io.fenteno.providers.InitializerProvider
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import io.fenteno.stubs.backend.StandInBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/**
 * README example of a web redemption: the app starts the SDK with a redeem deeplink
 * (`myapp://ply/redeem?token=…`, token from -Dexample.token) against the stand-in backend
 * (stubs/backend, tokens in data/redemptions.json). Prints the outcome alert the SDK shows, what the
 * app's PLYWebRedemptionListener received once the user tapped OK, the stored subscriptions and what
 * the stand-in received.
 * Run with `mvn -B test -Dtest=WebRedemptionExample -Dexample.token=wr_valid_7f3a` (or wr_old_19c2, expired).
 */
@RunWith(RobolectricTestRunner::class)
class WebRedemptionExample {
    /** The app's activity: it starts the SDK with the deeplink that opened it. */
    class AppActivity : FragmentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            Fenteno {
                context(applicationContext)
                apiKey("stand-in-key")
                proxy(backendUrl)
                handleDeeplink(Uri.parse("myapp://ply/redeem?token=$token"))
                webRedemptionListener(false, object : PLYWebRedemptionListener {
                    override fun onRedemptionCompleted(result: PLYWebRedemptionResult) = reported.set(result)
                })
            }
        }
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    @Test
    fun run() {
        StandInBackend.start().use { backend ->
            backendUrl = backend.url()
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            Robolectric.setupContentProvider(InitializerProvider::class.java)
            Robolectric.buildActivity(AppActivity::class.java).setup()
            waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
            println("alert: ${alert?.let { "${shadowOf(it).title} / ${shadowOf(it).message}" }}")
            alert?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
            waitFor { reported.get() != null }
            println("listener: ${reported.get()}")
            println("subscriptions: ${PLYUserSubscriptionsStorage.getActiveSubscriptions().map { "${it.data.publicId} (${it.plan.vendorId})" }}")
            // events are sent in batches, at the latest after the configured interval
            Thread.sleep(5_000)
            println("stand-in received:")
            backend.requests().forEach { println("  $it") }
            println("events: ${backend.events().map { it.eventName }}")
        }
    }

    companion object {
        val token: String = System.getProperty("example.token", "wr_valid_7f3a")
        var backendUrl = ""
        val reported = AtomicReference<PLYWebRedemptionResult>()
    }
}
