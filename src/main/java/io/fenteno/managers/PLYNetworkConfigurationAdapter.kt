package io.fenteno.managers

import io.fenteno.ext.Fenteno
import io.fenteno.internal.contracts.NetworkConfigurationPort

/**
 * Default [NetworkConfigurationPort] adapter that forwards to
 * [io.fenteno.ext.Fenteno]'s static config reads.
 */
internal object PLYNetworkConfigurationAdapter : NetworkConfigurationPort {
    /**
     * Each getter reads the current Fenteno value on every access, so environment or key
     * changes apply to the next request.
     */
    override val apiKey: String get() = Fenteno.apiKey
    override val apiUrl: String get() = Fenteno.environment.apiUrl
    override val paywallUrl: String get() = Fenteno.environment.paywallUrl
    override val trackingUrl: String get() = Fenteno.environment.trackingUrl
    override val networkTimeOut: Long get() = Fenteno.networkTimeOut
}
