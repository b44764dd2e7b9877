/*
 * Network settings in effect before real configuration is wired: each getter reports its member to
 * warnPortAccessedBeforeWiring and returns a null key, empty URLs or a zero timeout, recomputed on
 * every read.
 */
package io.fenteno.internal.contracts

internal object NoOpNetworkConfigurationPort : NetworkConfigurationPort {
    override val apiKey: String? get() = run {
        warnPortAccessedBeforeWiring("NetworkConfigurationPort.apiKey")
        null
    }
    /**
     * Empty strings rather than null, because the interface declares the URLs as non-null String.
     */
    override val apiUrl: String get() = run {
        warnPortAccessedBeforeWiring("NetworkConfigurationPort.apiUrl")
        ""
    }
    override val paywallUrl: String get() = run {
        warnPortAccessedBeforeWiring("NetworkConfigurationPort.paywallUrl")
        ""
    }
    override val trackingUrl: String get() = run {
        warnPortAccessedBeforeWiring("NetworkConfigurationPort.trackingUrl")
        ""
    }
    override val networkTimeOut: Long get() = run {
        warnPortAccessedBeforeWiring("NetworkConfigurationPort.networkTimeOut")
        0L
    }
}
