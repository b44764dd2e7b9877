package io.fenteno.network

import io.fenteno.common.sha1
import io.fenteno.ext.Fenteno
import io.fenteno.internal.contracts.StoreKind
import io.fenteno.internal.contracts.appPackageIdHeaderName
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYRedemptionBody
import io.fenteno.models.PLYWebCheckoutReceiptBody
import io.fenteno.network.dto.PresentationResponseWrapper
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

    interface ApiService {
        @GET("app/{sha1}/configuration")
        suspend fun getConfiguration(@Path("sha1") sha1: String): Response<PLYConfiguration>

        @GET("app/{sha1}/products")
        suspend fun getProducts(@Path("sha1") sha1: String): Response<List<PLYProduct>>

        @GET("app/{sha1}/presentations/")
        suspend fun getPresentation(
            @Path("sha1") sha1: String,
            @Header("Cache-Control") cacheControl: String?,
            @QueryMap query: Map<String, String>,
        ): Response<PresentationResponseWrapper>

        @POST("app/{sha1}/redemptions")
        suspend fun redeem(@Path("sha1") sha1: String, @Body body: PLYRedemptionBody): Response<PLYReceiptResponse>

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
            val request = if (packageName == null) chain.request() else chain.request().newBuilder()
                .header((null as StoreKind?).appPackageIdHeaderName(), packageName)
                .build()
            chain.proceed(request)
        }

        /**
         * The HTTP client of every backend call: the app header, the client's throttle of
         * repeated calls, and the configured timeouts.
         */
        val httpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .addInterceptor(appPackageInterceptor)
                .addInterceptor(NetworkLimitationInterceptor())
                .addInterceptor(TimeoutInterceptor())
                .build()
        }
    }

    /** One service per base URL, rebuilt when that URL changes (a proxy set later). */
    private val services = mutableMapOf<String, ApiService>()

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

    private val api: ApiService
        get() = service(Fenteno.environment.apiUrl)

    /**
     * Fetches the configuration. On success it becomes [PLYManager.configuration] and is kept in
     * the storage (which a 403 clears), so that the next start begins from it.
     */
    suspend fun getConfiguration(): Response<PLYConfiguration> {
        val response = api.getConfiguration(Fenteno.apiKey.sha1())
        val configuration = response.body()
        if (response.isSuccessful && configuration != null) {
            PLYManager.configuration = configuration
            PLYManager.storage.configuration = PLYJsonProvider.json.encodeToString(PLYConfiguration.serializer(), configuration)
        }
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

    /** Registers the receipt of a web checkout at [provider] (e.g. `stripe`). */
    suspend fun verifyWebCheckout(provider: String, body: PLYWebCheckoutReceiptBody): Response<PLYReceiptResponse> =
        api.verifyWebCheckout(Fenteno.apiKey.sha1(), provider, body)

    /** Fetches the receipt [id] of a web checkout at [provider], with its validation status. */
    suspend fun checkReceipt(id: String, provider: String): Response<PLYReceiptResponse> =
        api.checkReceipt(Fenteno.apiKey.sha1(), provider, id)
}
