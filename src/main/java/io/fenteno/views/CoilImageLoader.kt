package io.fenteno.views

import android.content.Context

import coil3.EventListener
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.decode.DataSource
import coil3.disk.DiskCache
import coil3.disk.directory
import coil3.memory.MemoryCache
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.CachePolicy
import coil3.request.ErrorResult
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.svg.SvgDecoder

import io.fenteno.ext.PLYLogger
import io.fenteno.managers.PLYManager
import io.fenteno.network.DebugInterceptor
import io.fenteno.network.SafeProxySelector
import io.fenteno.telemetry.HttpRequestHandle

import java.net.URI

import kotlinx.coroutines.delay

import okhttp3.OkHttpClient

/**
 * Provides the Coil image loader used by Fenteno views.
 */
internal object CoilImageLoader {

    // Build the image client explicitly so media traffic uses the SafeProxySelector
    // and the shared interceptors.
    private val instance by lazy {
        // Lazy, so requireContext runs on first use; get() reaches it only once an SDK context
        // exists.
        ImageLoader.Builder(PLYManager.requireContext())
            .components {
                add(
                    OkHttpNetworkFetcherFactory(
                        callFactory = {
                            OkHttpClient.Builder()
                                .proxySelector(SafeProxySelector.instance)
                                .apply {
                                    // Interceptors run in order added: analytics first, then the
                                    // debug interceptor.
                                    addInterceptor(PLYManager.analyticsInterceptor)
                                    addInterceptor(DebugInterceptor().floconInterceptor())
                                }
                                .build()
                        }
                    )
                )
                // Adds SVG decoding alongside Coil's default decoders.
                add(SvgDecoder.Factory())
            }
            .memoryCache {
                MemoryCache.Builder()
                    // 25% of the app's memory
                    .maxSizePercent(PLYManager.requireContext(), 0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(PLYManager.requireContext().cacheDir.resolve("fenteno_image_cache"))
                    .maxSizePercent(0.02)
                    .build()
            }
            .eventListenerFactory(telemetryEventListenerFactory)
            .build()
    }

    /**
     * Opens a telemetry request span for each media/image GET and closes it when the request ends.
     *
     * Coil reports the real source via [SuccessResult.dataSource]: [DataSource.MEMORY_CACHE] hits
     * never touched the network, so their spans are dropped here.
     */
    private val telemetryEventListenerFactory = EventListener.Factory {
        object : EventListener() {
            /**
             * One listener per request, so this field holds only that request's span handle.
             */
            private var handle: HttpRequestHandle? = null

            override fun onStart(request: ImageRequest) {
                handle = PLYManager.telemetryController.httpRequestWillStart("GET", "media")
            }

            override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                // Memory-cache hits never hit the network; do not count them toward success-rate.
                if (result.dataSource == DataSource.MEMORY_CACHE) {
                    // The span opened in onStart is discarded unreported.
                    handle = null
                    return
                }
                endMediaSpan(
                    request = request,
                    statusCode = 200,
                    errorType = null,
                    fromLocalCache = result.dataSource != DataSource.NETWORK,
                )
            }

            override fun onError(request: ImageRequest, result: ErrorResult) {
                endMediaSpan(
                    request = request,
                    statusCode = null,
                    errorType = result.throwable.message ?: "media load failed",
                    fromLocalCache = false,
                )
            }

            /**
             * Cancellation is neither success nor failure, so the span is left unreported.
             */
            override fun onCancel(request: ImageRequest) {
                // Drop the token without closing the span.
                handle = null
            }

            private fun endMediaSpan(
                request: ImageRequest,
                statusCode: Int?,
                errorType: String?,
                fromLocalCache: Boolean,
            ) {
                // Clearing the handle first means a second end call reports a null token instead
                // of reusing it.
                val token = handle
                handle = null
                // The reported URL carries no query string.
                val url = request.data.toString().substringBefore('?')
                PLYManager.telemetryController.httpRequestDidEnd(
                    handle = token,
                    url = url,
                    serverAddress = hostOf(url),
                    statusCode = statusCode,
                    errorType = errorType,
                    fromLocalCache = fromLocalCache,
                )
            }
        }
    }

    /**
     * Unparseable URLs or URIs without a host give an empty host instead of throwing.
     */
    private fun hostOf(url: String): String =
        runCatching { URI(url).host }.getOrNull() ?: ""

    internal fun get(from: Context): ImageLoader {
        val safeContext = PLYManager.safeContext
        // Coil's singleton lacks the proxy selector, interceptors and telemetry listener.
        return if (safeContext == null) {
            // Without an SDK context, fall back to Coil's singleton loader.
            SingletonImageLoader.get(from)
        } else {
            instance
        }
    }

    /**
     * Pre-fetch the given [urls] into Coil's memory and disk caches, so that
     * any later load of the same URL is a cache hit.
     */
    suspend fun prefetchImageAssets(urls: List<String>) {
        PLYLogger.internalLog("Pre-fetching image assets: $urls")
        val context = PLYManager.requireContext()
        urls.forEach { url ->
            val request = ImageRequest.Builder(context)
                .data(url)
                // Store the image in the disk cache.
                .diskCachePolicy(CachePolicy.ENABLED)
                // Store the image in the memory cache.
                .memoryCachePolicy(CachePolicy.ENABLED)
                .build()
            // Enqueue returns immediately; prefetches run in the background and failures are not
            // awaited.
            instance.enqueue(request)
            // Spaces out requests by 100 ms each, so ten URLs take about one second to enqueue.
            delay(100)
        }
    }
}
