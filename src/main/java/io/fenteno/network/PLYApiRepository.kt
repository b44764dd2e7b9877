package io.fenteno.network

import io.fenteno.common.sha1
import io.fenteno.ext.Fenteno
import io.fenteno.internal.contracts.appPackageIdHeaderName
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYManagerNetworkContextAdapter
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYRedemptionBody
import io.fenteno.models.PLYStoreReceiptBody
import io.fenteno.models.PLYWebCheckoutReceiptBody
import io.fenteno.network.dto.PresentationResponseWrapper
import io.fenteno.telemetry.TelemetryHttpInterceptor
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.QueryMap

/**
 * Calls to the SDK's backend on [Fenteno.environment]'s `apiUrl` (presentations on its
 * `paywallUrl`). The app is named by the SHA-1 of its API key in the path, as on the tracking
 * endpoint.
 */
internal class PLYApiRepository {

    /**
     * Every path takes the SHA-1 of the API key as {sha1}. Returning Response means a non-2xx
     * status reaches the caller as a value instead of an exception.
     */
    interface ApiService {
        @GET("app/{sha1}/configuration")
        suspend fun getConfiguration(@Path("sha1") sha1: String): Response<PLYConfiguration>

        @GET("app/{sha1}/products")
        suspend fun getProducts(@Path("sha1") sha1: String): Response<List<PLYProduct>>

        /**
         * Retrofit leaves out a header whose value is null, so only a forced refresh carries
         * Cache-Control.
         */
        @GET("app/{sha1}/presentations/")
        suspend fun getPresentation(
            @Path("sha1") sha1: String,
            @Header("Cache-Control") cacheControl: String?,
            @QueryMap query: Map<String, String>,
        ): Response<PresentationResponseWrapper>

        @POST("app/{sha1}/redemptions")
        suspend fun redeem(@Path("sha1") sha1: String, @Body body: PLYRedemptionBody): Response<PLYReceiptResponse>

        @POST("app/{sha1}/receipts")
        suspend fun validateReceipt(@Path("sha1") sha1: String, @Body body: PLYStoreReceiptBody): Response<PLYPurchaseResponse>

        @POST("app/{sha1}/web_checkout/{provider}/receipts")
        suspend fun verifyWebCheckout(
            @Path("sha1") sha1: String,
            @Path("provider") provider: String,
            @Body body: PLYWebCheckoutReceiptBody,
        ): Response<PLYReceiptResponse>

        @GET("app/{sha1}/web_checkout/{provider}/receipts/{id}")
        suspend fun checkReceipt(
            @Path("sha1") sha1: String,
            @Path("provider") provider: String,
            @Path("id") id: String,
        ): Response<PLYReceiptResponse>
    }

    companion object {
        /** Names the app to the backend; the store's header name, Google Play's by default. */
        internal val appPackageInterceptor = Interceptor { chain ->
            val packageName = PLYManager.safeContext?.packageName
            // Without a context the request still goes out, just without the app header.
            val request = if (packageName == null) chain.request() else chain.request().newBuilder()
                .header(PLYManagerNetworkContextAdapter.storeKind.appPackageIdHeaderName(), packageName)
                .build()
            chain.proceed(request)
        }

        /**
         * Tells the backend the SDK's context (session, store, language, privacy, intercepted
         * actions, default dismiss handler) and whose call it is: the vendor user id when one is
         * set and the anonymous user id, both left out while identification is disallowed.
         */
        internal val networkContextInterceptor = Interceptor { chain ->
            val context = PLYManagerNetworkContextAdapter
            val request = chain.request().newBuilder().apply {
                context.sessionId?.let { header("X-SESSION-ID", it) }
                context.storeName?.let { header("X-STORE-NAME", it) }
                context.storeKind?.let { header("X-STORE-KIND", it.name) }
                header("X-LANGUAGE", context.language.toLanguageTag())
                // An empty purpose list sends the header with an empty value, not no header.
                header("X-DATA-PROCESSING-PURPOSES", context.privacyGates.dataProcessingPurposes.joinToString(",") { it.name })
                header("X-INTERCEPTED-ACTIONS", context.interceptedActionNames.joinToString(","))
                header("X-DEFAULT-DISMISS-HANDLER", context.hasDefaultCallbackDismissHandler.toString())
                // Both user ids are gated together; every other header is sent whatever the
                // privacy setting.
                if (!context.privacyGates.disallowIdentification()) {
                    PLYManager.storage.vendorUserId?.let { header("X-VENDOR-USER-ID", it) }
                    header("X-ANONYMOUS-USER-ID", Fenteno.anonymousUserId)
                }
            }.build()
            chain.proceed(request)
        }

        /**
         * The HTTP client of every backend call: the app header and the SDK's context, the
         * client's throttle of repeated calls, the configured timeouts, and the telemetry of
         * each call.
         */
        val httpClient: OkHttpClient by lazy {
            // Interceptors run in the order added: the context headers are on the request before
            // the throttle sees it, and telemetry, last, records the final request. A call the
            // throttle refuses never reaches telemetry.
            OkHttpClient.Builder()
                .addInterceptor(appPackageInterceptor)
                .addInterceptor(networkContextInterceptor)
                .addInterceptor(NetworkLimitationInterceptor())
                .addInterceptor(TimeoutInterceptor())
                .addInterceptor(TelemetryHttpInterceptor())
                .build()
        }
    }

    /** One service per base URL, rebuilt when that URL changes (a proxy set later). */
    private val services = mutableMapOf<String, ApiService>()

    /**
     * Locked because calls come from several coroutines. Services for earlier URLs stay in the
     * map, so switching back reuses them.
     */
    private fun service(baseUrl: String): ApiService = synchronized(services) {
        services.getOrPut(baseUrl) {
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(PLYJsonProvider.json.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(ApiService::class.java)
        }
    }

    /**
     * Read on every call, so a later change of apiUrl applies without a new repository.
     */
    private val api: ApiService
        get() = service(Fenteno.environment.apiUrl)

    /**
     * Fetches the configuration. On success it becomes [PLYManager.configuration] and is kept in
     * the storage (which a 403 clears), so that the next start begins from it.
     */
    suspend fun getConfiguration(): Response<PLYConfiguration> {
        // The key's SHA-1 is computed again on every call.
        val response = api.getConfiguration(Fenteno.apiKey.sha1())
        val configuration = response.body()
        // A successful response with no body leaves the configuration and the storage untouched.
        if (response.isSuccessful && configuration != null) {
            PLYManager.configuration = configuration
            PLYManager.storage.configuration = PLYJsonProvider.json.encodeToString(PLYConfiguration.serializer(), configuration)
        }
        // The raw response is returned either way, so the caller can act on its status.
        return response
    }

    /** Fetches the products and their plans. */
    suspend fun getProducts(): Response<List<PLYProduct>> = api.getProducts(Fenteno.apiKey.sha1())

    /**
     * Fetches the presentation that [query] names (placement_id, presentation_id, flow step...);
     * [forceRefresh] sends no-cache, which lets a repeated call pass the client's throttle.
     */
    suspend fun getPresentation(query: Map<String, String>, forceRefresh: Boolean): Response<PresentationResponseWrapper> =
        service(Fenteno.environment.paywallUrl).getPresentation(Fenteno.apiKey.sha1(), if (forceRefresh) "no-cache" else null, query)

    /** Redeems the web purchase of a redemption [token]; answers its receipt and purchases. */
    suspend fun redeem(token: String): Response<PLYReceiptResponse> =
        api.redeem(Fenteno.apiKey.sha1(), PLYRedemptionBody(token))

    /** Validates the receipt of a store purchase; answers the subscriptions it gives. */
    suspend fun validateReceipt(body: PLYStoreReceiptBody): Response<PLYPurchaseResponse> =
        api.validateReceipt(Fenteno.apiKey.sha1(), body)

    /** Registers the receipt of a web checkout at [provider] (e.g. `stripe`). */
    suspend fun verifyWebCheckout(provider: String, body: PLYWebCheckoutReceiptBody): Response<PLYReceiptResponse> =
        api.verifyWebCheckout(Fenteno.apiKey.sha1(), provider, body)

    /** Fetches the receipt [id] of a web checkout at [provider], with its validation status. */
    suspend fun checkReceipt(id: String, provider: String): Response<PLYReceiptResponse> =
        api.checkReceipt(Fenteno.apiKey.sha1(), provider, id)
}
