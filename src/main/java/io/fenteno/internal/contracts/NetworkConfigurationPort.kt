/*
 * Supplies the API key, endpoint URLs and network timeout; PortHolder starts with NoOp, which
 * answers with empty values.
 */
package io.fenteno.internal.contracts

internal interface NetworkConfigurationPort {
    val apiKey: String?
    val apiUrl: String
    val paywallUrl: String
    val trackingUrl: String
    val networkTimeOut: Long

    companion object {
        val NoOp: NetworkConfigurationPort = NoOpNetworkConfigurationPort
    }
}
