/*
 * Rejects a repeat call to a restricted URL made too soon after the previous call, before the
 * request reaches the network. The last allowed restricted URL and its time are held in the
 * companion object, so every instance shares one record. The threshold is copied from the
 * configuration on first use. The check and the record run under one lock before the chain
 * proceeds.
 */
package io.fenteno.network

import io.fenteno.common.ExcludeGenerated
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import okhttp3.Interceptor
import okhttp3.Response

@ExcludeGenerated
internal class NetworkLimitationInterceptor : Interceptor {

    companion object {
        /**
         * Shared across all instances: the URL and epoch-millisecond time of the last restricted
         * request that was allowed through.
         */
        var lastRequest: Pair<String, Long>? = null
        const val DEFAULT_REQUEST_THRESHOLD = 1.0
    }

    private var limitationThreshold: Double = DEFAULT_REQUEST_THRESHOLD

    /**
     * True only for the same URL as the recorded one, within the threshold in milliseconds and
     * without a no-cache header. For example, with a threshold of 1000, a repeat after 400 ms is
     * blocked and a repeat after 1000 ms passes.
     */
    private fun blockRequest(chain: Interceptor.Chain): Boolean {
        val noCache = chain.request()
            .header("Cache-Control")?.contains("no-cache") ?: false
        val lastRequestUrl = lastRequest?.first
        val lastRequestDate = lastRequest?.second ?: 0L
        return (!noCache &&
                (lastRequestUrl == chain.request().url.toString()) &&
                ((System.currentTimeMillis() - lastRequestDate) < limitationThreshold))
    }

    /**
     * Returns the first listed fragment found in the URL, ignoring case, or null for an
     * unrestricted URL.
     */
    private fun urlWithRestriction(url: String): String? {
        for (fragment in arrayListOf("configuration", "/presentations/", "users/transfers")) {
            if (url.contains(fragment, true)) {
                return fragment
            }
        }
        return null
    }

    override fun intercept(
        chain: Interceptor.Chain,
    ): Response {
        val requestBuilder = chain.request().newBuilder()

        // If the configured value equals the default, this read happens again on every call.
        if (limitationThreshold == DEFAULT_REQUEST_THRESHOLD) {
            limitationThreshold = PLYManager.configuration.requestLimitationThreshold
        }

        // The check and the record are one step, so two concurrent identical requests can't both pass.
        synchronized(NetworkLimitationInterceptor) {
            if (blockRequest(chain)) {
                val message = "Too many calls on " +
                    urlWithRestriction(chain.request().url.toString())?.replace("/", "")
                PLYLogger.internalLog(message, level = LogLevel.ERROR)
                throw TooManyRequestException(message)
            }

            // Only requests that pass are recorded, so blocked retries don't extend the window.
            if (urlWithRestriction(chain.request().url.toString()) != null) {
                lastRequest = Pair(chain.request().url.toString(), System.currentTimeMillis())
            }
        }

        return chain.proceed(requestBuilder.build())
    }
}
