package io.fenteno.managers

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.billing.web_checkout.WebCheckoutManager
import io.fenteno.billing.redemption.RedemptionManager
import io.fenteno.billing.redemption.createRedemptionManager
import io.fenteno.common.deviceType
import io.fenteno.ext.Fenteno
import io.fenteno.internal.contracts.BillingHostPort
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.models.PLYConfiguration
import io.fenteno.models.PLYError
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.models.toSubscriptionData
import io.fenteno.network.PLYApiRepository
import io.fenteno.network.SafeProxySelector
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.internal.StorageComponents
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptionsStorage
import io.fenteno.telemetry.TelemetryController
import io.fenteno.telemetry.TelemetryDebugPreferences
import io.fenteno.telemetry.TelemetryIdentity
import io.fenteno.telemetry.TelemetryResourceAttributes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.io.IOException
import java.util.Locale

/**
 * Holds the SDK's application context and the shared services built from it: storage, backend
 * client, configuration, privacy and telemetry. The context comes from [io.fenteno.providers.InitializerProvider]
 * at app start, or from `Fenteno.Builder(context)`.
 */
internal object PLYManager {

    /**
     * Volatile, so a context set on one thread is seen by the others that read safeContext.
     */
    @Volatile
    private var context: Context? = null

    /** The application context, or null before one was handed over. */
    val safeContext: Context?
        get() = context

    /**
     * The application context.
     * @throws IllegalStateException when none was handed over yet.
     */
    fun requireContext(): Context = context
        ?: throw IllegalStateException("Fenteno has no context: start it with Fenteno.Builder(context) or Fenteno { context(...) }")

    /**
     * Keeps the application context and wires the ports the storage, network and logging layers
     * read through [PortHolder].
     */
    fun setContext(context: Context) {
        // The application context is kept so that no Activity is held; the given context is used
        // only when it has none.
        val appContext = context.applicationContext ?: context
        // This is read before the assignment, so the lifecycle observer is added only on the first
        // call.
        val first = this.context == null
        this.context = appContext
        // The ports are set again on every call, so they follow the latest context.
        PortHolder.context = appContext
        PortHolder.loggerPort = PLYManagerLoggerPortAdapter
        PortHolder.diagnosticsHostPort = PLYManagerDiagnosticsHostAdapter
        PortHolder.networkConfiguration = PLYNetworkConfigurationAdapter
        PortHolder.storageDependencies = PLYManagerStorageDependenciesAdapter
        // A provider, so the lazy storage is built only when first asked for.
        StorageComponents.sharedStorageProvider = { storage }
        // Subscriptions read from disk lost their product's plans: each gets its plan and product
        // from the fetched products again, as a receipt's subscriptions do.
        StorageComponents.subscriptionsReshaper = { loaded ->
            for (list in listOf(loaded.activeSubscriptions, loaded.expiredSubscriptions)) {
                // This goes through the same conversion as a receipt's subscriptions.
                val reshaped = PLYPurchaseResponse(list.map { it.data }).toSubscriptionData()
                // The lists are refilled in place because they belong to the loaded object.
                list.clear()
                list.addAll(reshaped)
            }
        }
        if (first) {
            // Lifecycle observers must be added on the main thread.
            Handler(Looper.getMainLooper()).post {
                // Posted, so this runs after setContext returns, even when it is called on the
                // main thread.
                ProcessLifecycleOwner.get().lifecycle.addObserver(PLYSessionManager)
            }
        }
    }

    /** True once the SDK has an application context. */
    fun isInitialized(): Boolean = context != null

    /** True once a start has run to its end. */
    fun isConfigured(): Boolean = configurationManager.isConfigured()

    /** The configuration fetched from the backend at start; empty until then. */
    @Volatile
    var configuration: PLYConfiguration = PLYConfiguration()

    /**
     * Storage reads the context through a lambda, so it can exist before setContext and see the
     * context later.
     */
    val storage: PLYStorage by lazy { PLYStorage { safeContext } }

    val apiService: PLYApiRepository by lazy { PLYApiRepository() }

    val webCheckoutManager: WebCheckoutManager by lazy { WebCheckoutManager(apiService) }

    /** The products fetched from the backend at start. */
    val products: List<PLYProduct>
        get() = PLYProductsManager.products

    /** What the store reads of the SDK. */
    val billingHost: BillingHostPort
        get() = PLYManagerBillingHostAdapter

    /**
     * The user's active subscriptions as last stored, read from disk first while none were
     * retrieved from the backend in memory.
     */
    @Throws(PLYError.Network::class)
    suspend fun getInternalUserSubscriptions(): List<PLYSubscriptionData> {
        // The disk copy is read only until the backend has been asked; after that the in-memory
        // lists are used.
        if (!PLYUserSubscriptionsStorage.allSubscriptionsRetrievedFromNetwork()) {
            PLYUserSubscriptionsStorage.loadUserSubscriptions()
        }
        return PLYUserSubscriptionsStorage.getActiveSubscriptions()
    }

    /** Interceptor of the SDK's other HTTP clients (images): names the app as backend calls do. */
    val analyticsInterceptor: Interceptor
        get() = PLYApiRepository.appPackageInterceptor

    val privacyManager: PLYPrivacyManager by lazy { PLYPrivacyManager(PLYUserDataStorage) }

    /** Runs the web redemptions of redeem deeplinks (see [io.fenteno.ext.PLYDeeplinkManager]). */
    val redemptionManager: RedemptionManager by lazy { createRedemptionManager(safeContext) }

    val configurationManager: PLYConfigurationManager by lazy {
        PLYConfigurationManager(storage, apiService)
    }

    /**
     * Built on first use; attach and applyCachedConfiguration run once.
     */
    val telemetryController: TelemetryController by lazy {
        TelemetryController(
            contextProvider = { safeContext },
            httpClient = OkHttpClient.Builder().proxySelector(SafeProxySelector.instance).build(),
            resourceAttributesProvider = ::telemetryResourceAttributes,
            sessionIdProvider = { PLYSessionManager.sessionId?.toString() ?: "" },
            identityProvider = {
                TelemetryIdentity(
                    anonymousUserId = storage.anonymousUserId,
                    vendorUserId = storage.vendorUserId,
                    store = PLYStoreManager.storeType?.name,
                )
            },
            clientToggleStateProvider = { TelemetryDebugPreferences.clientToggleState(safeContext) },
            debugModeEnabledProvider = { Fenteno.isDebugMode() },
            sensitiveValuesProvider = { listOf(Fenteno.apiKey).filter { it.isNotBlank() } },
        ).also {
            it.attach()
            it.applyCachedConfiguration()
        }
    }

    private fun telemetryResourceAttributes(): TelemetryResourceAttributes {
        // This reads telemetryController, so it must run only after that controller has been
        // built. If it ran inside the lazy initializer, it would re-enter it.
        val appInfo = telemetryController.appInfo
        return TelemetryResourceAttributes(
            sdkVersion = Fenteno.sdkVersion,
            osVersion = Build.VERSION.RELEASE ?: "",
            deviceManufacturer = Build.MANUFACTURER ?: "",
            deviceModelIdentifier = Build.MODEL ?: "",
            deviceId = Fenteno.anonymousUserId,
            bridgeVersion = null,
            runningMode = Fenteno.getRunningMode().name,
            appTechnology = "native",
            appBundleId = appInfo.bundleId,
            appVersion = appInfo.version,
            appName = appInfo.name,
            buildEnvironment = telemetryController.buildEnvironment,
            deviceType = safeContext?.deviceType,
            language = getLanguage().toLanguageTag(),
            sdkApiKey = Fenteno.apiKey,
        )
    }

    /**
     * Runs the start (see [PLYConfigurationManager.configure]).
     * @return true once configured; false when it failed or waits for the app's foreground.
     */
    suspend fun configure(): Boolean = configurationManager.configure()

    /**
     * Runs a backend call off the main thread; a connection failure is reported as
     * [PLYError.Network] without a status code.
     */
    suspend fun <T> network(block: suspend () -> T): T = withContext(Dispatchers.IO) {
        // Only IOException is converted. HTTP error statuses return normally, and other exceptions
        // pass through unchanged.
        try {
            block()
        } catch (e: IOException) {
            // A null code means no response arrived.
            throw PLYError.Network(null, e.message)
        }
    }

    /** The language of the app's current configuration. */
    fun getLanguage(): Locale =
        safeContext?.resources?.configuration?.locales?.takeIf { !it.isEmpty }?.get(0)
            ?: Locale.getDefault()

    /**
     * Returns false without a context.
     */
    fun isLandscapeMode(): Boolean =
        safeContext?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE
}
