// Hook for a network inspector (Flocon). No served package provides that inspector here, so the
// interceptor it hands out passes every request on unchanged.
package io.fenteno.network

import okhttp3.Interceptor

/**
 * Debug-only network hooks added to the SDK's HTTP clients.
 */
internal class DebugInterceptor {

    /**
     * Interceptor for the network inspector: proceeds with the request as it is.
     */
    fun floconInterceptor(): Interceptor = Interceptor { chain -> chain.proceed(chain.request()) }
}
