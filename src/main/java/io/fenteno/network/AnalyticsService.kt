package io.fenteno.network

import io.fenteno.ext.Fenteno
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * The Retrofit instance of the tracking endpoint ([Fenteno.environment]'s `trackingUrl`), over the
 * SDK's HTTP client. It is rebuilt when the tracking URL changes (a proxy set later).
 */
internal object AnalyticsService {

    /**
     * Read without the lock on the fast path; URL and instance sit in one pair, so a reader never
     * matches a new URL with the Retrofit built for an old one.
     */
    @Volatile
    private var current: Pair<String, Retrofit>? = null

    val retrofit: Retrofit
        get() {
            val baseUrl = Fenteno.environment.trackingUrl
            current?.takeIf { it.first == baseUrl }?.let { return it.second }
            // Checked again under the lock so that callers racing on a new URL build only one
            // instance.
            return synchronized(this) {
                current?.takeIf { it.first == baseUrl }?.second
                    ?: Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .client(PLYApiRepository.httpClient)
                        .addConverterFactory(PLYJsonProvider.json.asConverterFactory("application/json".toMediaType()))
                        .build()
                        .also { current = baseUrl to it }
            }
        }
}
