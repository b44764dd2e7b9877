package io.fenteno.telemetry

import io.fenteno.managers.PLYManager
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Invocation
import retrofit2.http.GET
import retrofit2.http.POST
import java.io.IOException

/**
 * Measures each backend call, as CoilImageLoader does for images: a client span and the
 * `fenteno.http.request.*` metrics, named by the call's path template (e.g.
 * `app/{sha1}/configuration`), with the status or the transport error. The reported URL carries
 * no query string; [TelemetryLogSanitizer.sanitizeUrl] scrubs it.
 */
internal class TelemetryHttpInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // The path template comes from the Retrofit method's GET or POST annotation, so calls for
        // different ids share one metric name. A request without a Retrofit invocation tag falls
        // back to its encoded path.
        val apiPath = request.tag(Invocation::class.java)?.method()?.annotations
            ?.firstNotNullOfOrNull { (it as? GET)?.value ?: (it as? POST)?.value }
            ?: request.url.encodedPath
        val telemetry = PLYManager.telemetryController
        val handle = telemetry.httpRequestWillStart(request.method, apiPath)
        val url = request.url.toString().substringBefore('?')
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            // A transport failure reports no status code and is rethrown, so OkHttp's caller still
            // sees it.
            telemetry.httpRequestDidEnd(handle, url, request.url.host, null, e.message ?: e.javaClass.simpleName, false)
            throw e
        }
        // A non-null cacheResponse marks a response served fully or conditionally from the OkHttp
        // cache.
        telemetry.httpRequestDidEnd(handle, url, request.url.host, response.code, null, response.cacheResponse != null)
        return response
    }
}
