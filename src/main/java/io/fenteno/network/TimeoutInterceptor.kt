/*
 * Sets the connect, read and write timeouts of each request that passes through this interceptor
 * to the one configured value, in seconds. This overrides the client's defaults for that call.
 */
package io.fenteno.network

import io.fenteno.internal.contracts.PortHolder
import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

internal class TimeoutInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val networkTimeout = PortHolder.networkConfiguration.networkTimeOut.toInt()

        return chain.withConnectTimeout(
            networkTimeout, TimeUnit.SECONDS,
        )
            .withReadTimeout(networkTimeout, TimeUnit.SECONDS)
            .withWriteTimeout(networkTimeout, TimeUnit.SECONDS)
            .proceed(request)
    }
}
