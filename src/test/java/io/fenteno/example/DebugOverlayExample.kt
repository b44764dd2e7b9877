package io.fenteno.example

import android.graphics.Bitmap
import android.graphics.Canvas
import io.fenteno.ext.Fenteno
import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.views.StandInApp
import io.fenteno.views.debug.DebugFabButton
import io.fenteno.views.find
import io.fenteno.views.presentation.views.PLYImageView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * README example of the debug overlay and the image loading: starts the SDK against the stand-in
 * with the key "debug-key" (its configuration turns on `presentation_debug_feature_enabled` and
 * names an asset to prefetch), turns debug mode on, displays the placement "chapter" (a label and
 * an image the stand-in serves), saves a screenshot to target/debug-overlay.png and prints the
 * image requests the stand-in received.
 * Run with `mvn -B test -Dtest=DebugOverlayExample`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DebugOverlayExample {
    @Test
    fun run() {
        // Set only for this run and cleared after it, so other test classes keep Robolectric's
        // default.
        System.setProperty("robolectric.createActivityContexts", "true")
        StandInBackend.start().use { backend ->
            val sdk = StandInApp(backend, "debug-key")
            // Debug mode is global: turned on before the placement is shown and off at the end.
            Fenteno.setDebugMode(true)
            val flow = sdk.show("chapter")
            val image = flow.find<PLYImageView>().single()
            // The image loads in the background; the screenshot waits for its drawable.
            sdk.waitFor("the image") { image.drawable != null }
            val fab = flow.find<DebugFabButton>().single()
            sdk.waitFor("the debug button") { fab.isShown }
            val root = flow.window.decorView
            // The decor view must be laid out: createBitmap rejects a zero width or height.
            val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(shot))
            // target may not exist yet.
            val file = File("target/debug-overlay.png").apply { parentFile.mkdirs() }
            // PNG is lossless, so the quality argument of 100 is ignored.
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("debug button shown: ${fab.isShown}; screenshot: ${file.absolutePath}")
            println("image requests: ${backend.requests().filter { it.contains("/static/") }}")
            // Shows whether the image request carried the app's package header.
            println("app header on the image request: ${backend.headersOf("/static/offer.png")?.get("x-android-app-package-id")}")
            Fenteno.setDebugMode(false)
        }
        System.clearProperty("robolectric.createActivityContexts")
    }
}
