package io.fenteno.ext

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProxyApiUrlTest {
    @Test
    fun acceptsHttpsBaseUrlsWithOneTrailingSlash() {
        assertEquals("https://proxy.example/", normalizeProxyApiUrl("https://proxy.example"))
        assertEquals("https://proxy.example:8443/api/", normalizeProxyApiUrl("https://proxy.example:8443/api"))
        assertEquals("https://proxy.example/api/", normalizeProxyApiUrl("https://proxy.example/api/"))
    }

    @Test
    fun refusesWhatCannotServeAsBaseUrl() {
        listOf(
            "",
            "not a url",
            "http://proxy.example",
            "https://proxy.example/?q=1",
            "https://proxy.example/#top",
            "https://user:secret@proxy.example",
        ).forEach { assertNull(it, normalizeProxyApiUrl(it)) }
    }

    @Test
    fun theRejectionLogMasksAWholePasswordHoldingAnAtSign() {
        val logged = mutableListOf<String>()
        PLYLogger.addLogger(object : PLYLogging() {
            override fun messageLogged(message: PLYMessage) { logged += message.message }
        })
        assertNull(normalizeProxyApiUrl("https://user:p@ss@proxy.example/api"))
        assertTrue(logged.toString(), logged.any { "\"https://***@proxy.example/api\"" in it })
    }
}
