package io.fenteno.network

import io.fenteno.internal.contracts.PortHolder
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

/**
 * A proxy selector that handles invalid proxy configurations gracefully.
 * Falls back to direct connection when the system proxy has invalid settings.
 */
internal class SafeProxySelector(
    private val delegate: ProxySelector? = ProxySelector.getDefault(),
) : ProxySelector() {

    companion object {
        /**
         * Created on first access. It wraps the default selector as it is at that moment.
         */
        val instance: SafeProxySelector by lazy { SafeProxySelector() }
    }

    override fun connectFailed(uri: URI?, sa: SocketAddress?, ioe: IOException?) {
        delegate?.connectFailed(uri, sa, ioe)
    }

    override fun select(uri: URI?): List<Proxy> {
        return try {
            // With no delegate, or a delegate returning null, a direct connection is used.
            // Exceptions other than IllegalArgumentException propagate.
            delegate?.select(uri) ?: listOf(Proxy.NO_PROXY)
        } catch (e: IllegalArgumentException) {
            // Invalid proxy configuration
            // Fall back to direct connection
            PortHolder.loggerPort.e("System proxy has invalid configuration (${e.message}), using direct connection")
            listOf(Proxy.NO_PROXY)
        }
    }
}
