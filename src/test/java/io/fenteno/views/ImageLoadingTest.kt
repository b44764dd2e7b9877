package io.fenteno.views

import io.fenteno.stubs.backend.StandInBackend
import io.fenteno.views.presentation.views.PLYImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Images of presentations and the configuration's assets, fetched through the SDK's image loader. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageLoadingTest {
    private lateinit var backend: StandInBackend

    @Before
    fun setUp() {
        backend = StandInBackend.start()
    }

    @After
    fun tearDown() = backend.close()

    /** The SDK's interceptor names the app on each image request (Coil's own loader would not). */
    private fun assertFetchedBySdk(path: String) {
        val headers = backend.headersOf(path)
        assertNotNull("$path not requested: ${backend.requests()}", headers)
        assertEquals(RuntimeEnvironment.getApplication().packageName, headers!!["x-android-app-package-id"])
    }

    @Test
    fun assetsArePrefetchedAtStartAndImagesShown() {
        // "debug-key"'s configuration names static/banner.png among its assets
        val sdk = StandInApp(backend, "debug-key")
        // The prefetch happens during the start, before any presentation is displayed.
        sdk.waitFor("the prefetch") { backend.headersOf("/static/banner.png") != null }
        assertFetchedBySdk("/static/banner.png")

        val image = sdk.show("chapter").find<PLYImageView>().single()
        // The drawable is set only once the image has been fetched and decoded.
        sdk.waitFor("the image") { image.drawable != null }
        assertFetchedBySdk("/static/offer.png")
    }
}
