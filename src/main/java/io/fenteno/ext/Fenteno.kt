package io.fenteno.ext

import android.content.Context
import android.net.Uri
import io.fenteno.billing.Store
import io.fenteno.billing.redemption.resumePendingRedemption
import io.fenteno.common.fentenoScope
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYProductsManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PLYThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Entry point of the Fenteno SDK.
 *
 * The app configures it once, with [Fenteno.Builder] or the `Fenteno { }` DSL, then starts it with
 * [start]. The settings below are process-wide and are read by the rest of the SDK.
 */
public object Fenteno {

    /** Version of this SDK. */
    public const val sdkVersion: String = "6.2.0"

    /**
     * Base URLs of the backend: the API, the paywall (presentations) and the tracking (events)
     * hosts. A [Builder.proxy] replaces all three with the proxy's base URL.
     */
    internal class Environment(
        val apiUrl: String,
        val paywallUrl: String,
        val trackingUrl: String,
    ) {
        companion object {
            /** The production hosts, used while no proxy is set. */
            val PRODUCTION = Environment(
                apiUrl = "https://api.fenteno.io/",
                paywallUrl = "https://paywall.fenteno.io/",
                trackingUrl = "https://tracking.fenteno.io/",
            )

            /** Every base URL points at the proxy. */
            fun proxy(baseUrl: String) = Environment(baseUrl, baseUrl, baseUrl)
        }
    }

    /** The API key given to [Builder.apiKey]; empty until a builder is built. */
    @Volatile
    internal var apiKey: String = ""
        /**
         * Only this object and its nested Builder can set it; each build writes it.
         */
        private set

    @Volatile
    internal var environment: Environment = Environment.PRODUCTION
        /**
         * Changed only by a build after proxy was called; otherwise the production hosts stay.
         */
        private set

    /** Connect, read and write timeout of the backend calls, in seconds. */
    internal var networkTimeOut: Long = 30L

    @Volatile
    internal var logLevel: LogLevel = LogLevel.ERROR
        private set

    @Volatile
    internal var logcatEnabled: Boolean = true
        private set

    /** Internal logs reach logcat only while debug mode is on. */
    internal val recordLogs: Boolean
        get() = isDebugMode()

    /** Campaigns are shown only while both the app and the backend configuration allow them. */
    @Volatile
    internal var allowCampaigns: Boolean = true

    @Volatile
    internal var allowDeeplink: Boolean = true
        private set

    @Volatile
    internal var automaticDeeplinkHandling: Boolean = true
        private set

    /** Deeplink handed to [Builder.handleDeeplink], kept for the deeplink handling. */
    @Volatile
    internal var initialDeeplink: Uri? = null
        private set

    /** Whether the app shows the web redemption alert itself. */
    @Volatile
    internal var appHandlesRedemptionAlert: Boolean = false
        private set

    @Volatile
    internal var webRedemptionListener: PLYWebRedemptionListener? = null
        private set

    /**
     * The last purchase state given to [PLYStoreManager.updateState], for the views that follow a
     * purchase; a completed web checkout resets it before reporting.
     */
    internal val mutableDataPurchase = MutableStateFlow<State?>(null)

    /**
     * Observer until a builder sets a running mode; a build without one keeps the current mode.
     */
    @Volatile
    private var runningMode: PLYRunningMode = PLYRunningMode.Observer

    /**
     * The anonymous identifier of this installation: the one stored, or a new one, stored on
     * first read.
     */
    public val anonymousUserId: String
        get() = PLYManager.storage.anonymousUserId
            ?: UUID.randomUUID().toString().also { PLYManager.storage.anonymousUserId = it }

    public fun getRunningMode(): PLYRunningMode = runningMode

    /** True while no vendor user id is known (no user logged in). */
    public fun isAnonymous(): Boolean = PLYManager.storage.vendorUserId == null

    /**
     * Logs the user in as [userId], the vendor user id that [Builder.userId] sets at the start;
     * the backend calls that follow carry it.
     */
    public fun userLogin(userId: String) {
        // From here on isAnonymous returns false.
        PLYManager.storage.vendorUserId = userId
    }

    public fun isDebugMode(): Boolean = PLYSessionManager.debugModeEnabled

    public fun setDebugMode(enabled: Boolean) {
        PLYSessionManager.debugModeEnabled = enabled
    }

    /** The plan [vendorId] among the products fetched at start, or null when no product has it. */
    public suspend fun plan(vendorId: String): PLYPlan? = try {
        // A PLYError is logged and gives null; any other exception reaches the caller.
        PLYProductsManager.allProducts(fetch = false).flatMap { it.plans }.firstOrNull { it.vendorId == vendorId }
    } catch (e: PLYError) {
        PLYLogger.e("Plan $vendorId not found: ${e.message}")
        null
    }

    /** The app shows its own screen for [presentation]: it becomes the last displayed one. */
    internal fun clientPresentationDisplayed(presentation: PLYPresentationBase.Loaded) {
        PLYSessionManager.lastDisplayedPresentation = presentation
    }

    /**
     * Hands the store's purchases to the backend again, as a restore does: in observer mode the
     * app made them itself. The tokens kept from purchases not validated yet are posted again.
     */
    public fun synchronize() {
        // The pending tokens are posted from a coroutine while the restore starts at once; neither
        // waits for the other.
        fentenoScope.launch { PLYStoreManager.validatePendingTokens() }
        // Only a failure is reported, and only to the log.
        PLYStoreManager.restore { error -> error?.let { PLYLogger.e("Synchronization failed: ${it.message}") } }
    }

    /** Closes every presentation the SDK shows. */
    public fun closeAllScreens() {
        PLYPresentationViewController.selfClose(closeAll = true, closeReason = PLYCloseReason.PROGRAMMATIC)
    }

    /** Draws the CLIENT steps of flows (PLYFlowBasicFragment asks it for each such step); null draws none. */
    public fun setCustomScreenProvider(provider: PLYCustomScreenProvider?) {
        PLYFlowManager.setCustomScreenProvider(provider)
    }

    /**
     * Offered each presentation action that can be intercepted
     * ([PLYPresentationAction.isInterceptable]) before the SDK runs it, one at a time: SUCCESS
     * ends the action as done by the app, FAILED ends it as failed, NOT_HANDLED lets the SDK run it.
     * Null (the default) lets the SDK run every action.
     */
    @Volatile
    public var interceptor: (suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult)? = null

    /**
     * Gets the outcome of each presentation shown without its own `onDismissed` (one that a
     * campaign or a deeplink shows), once it is closed; null (the default) gets none.
     */
    public var defaultDismissHandler: ((PLYPresentationOutcome) -> Unit)?
        get() = PLYPresentationViewController.defaultCallbackDismissHandler
        set(value) { PLYPresentationViewController.defaultCallbackDismissHandler = value }

    /**
     * Told each time a user attribute is set or removed; null stops the notifications.
     */
    public var userAttributeListener: UserAttributeListener? = null
        set(value) {
            field = value
            // The storage callbacks capture this listener; setting null leaves callbacks installed
            // that do nothing.
            PLYUserDataStorage.onUserAttributeSet = { key, type, attributeValue, source ->
                value?.onUserAttributeSet(key, type, attributeValue, source)
            }
            PLYUserDataStorage.onUserAttributeRemoved = { key, source ->
                value?.onUserAttributeRemoved(key, source)
            }
        }

    /**
     * Restricts the given data-processing purposes and what they cover (an empty set lifts every
     * restriction). Kept across restarts.
     */
    public fun setDataProcessingPurposes(purposes: Set<PLYDataProcessingPurpose>) {
        PLYManager.privacyManager.setDataProcessingPurposes(purposes)
    }

    /**
     * Starts the SDK: fetches the configuration and the products and sends the start events.
     * [onInitialized] receives `null` once the SDK is ready, or the [PLYError] that stopped it.
     * Call it after [Builder.build].
     */
    public fun start(onInitialized: ((PLYError?) -> Unit)? = null) {
        // Without a context nothing starts: the callback gets PLYError.Configuration at once, on
        // the caller's thread.
        if (!PLYManager.isInitialized()) {
            PLYLogger.e("Fenteno SDK cannot start: no context. Build Fenteno.Builder(context) first.")
            onInitialized?.invoke(PLYError.Configuration)
            return
        }
        // Set before configure is launched, so the callback is in place when configure ends.
        PLYManager.configurationManager.setCallback(onInitialized)
        // configure runs on the main thread inside fentenoScope; start does not wait for it.
        fentenoScope.launch {
            PLYManager.configure()
        }
        // A redemption left by a previous launch resumes here, without waiting for the
        // configuration.
        resumePendingRedemption()
        PLYDeeplinkManager.followActivities(PLYManager.requireContext())
        // The deeplink given to the builder is handled on every start call.
        initialDeeplink?.let { PLYDeeplinkManager.handle(it, null, null) }
    }

    /**
     * Collects the settings of the SDK; [build] applies them.
     */
    public class Builder(private val context: Context) {
        /**
         * Each build writes these settings, so one left unset here resets what an earlier build
         * applied to the default.
         */
        private var apiKey: String = ""
        private var userId: String? = null
        private var stores: List<Store> = emptyList()
        private var logLevel: LogLevel = LogLevel.ERROR
        private var logcatEnabled: Boolean = true
        private var allowDeeplink: Boolean = true
        private var allowCampaigns: Boolean = true
        private var automaticDeeplinkHandling: Boolean = true
        private var deeplinkUri: Uri? = null
        private var appHandlesRedemptionAlert: Boolean = false
        private var webRedemptionListener: PLYWebRedemptionListener? = null
        private var anonymousUserId: UUID? = null
        private var overrideAnonymousUserId: Boolean = false
        private var themeMode: PLYThemeMode? = null
        /**
         * Null means unset: build then leaves the current running mode or theme mode as it is.
         */
        private var runningMode: PLYRunningMode? = null
        /**
         * Tells proxy(null), which goes back to production, apart from never calling proxy, which
         * leaves the environment as it is.
         */
        private var proxySet: Boolean = false
        private var proxyApiUrl: String? = null

        public fun apiKey(apiKey: String): Builder = apply { this.apiKey = apiKey }

        public fun userId(userId: String?): Builder = apply { this.userId = userId }

        public fun stores(stores: List<Store>): Builder = apply { this.stores = stores }

        public fun logLevel(level: LogLevel): Builder = apply { this.logLevel = level }

        public fun logcatEnabled(enabled: Boolean): Builder = apply { this.logcatEnabled = enabled }

        public fun allowDeeplink(allow: Boolean): Builder = apply { this.allowDeeplink = allow }

        public fun allowCampaigns(allow: Boolean): Builder = apply { this.allowCampaigns = allow }

        public fun automaticDeeplinkHandling(enabled: Boolean): Builder =
            apply { this.automaticDeeplinkHandling = enabled }

        public fun handleDeeplink(uri: Uri?): Builder = apply { this.deeplinkUri = uri }

        public fun webRedemptionListener(
            appHandlesRedemptionAlert: Boolean,
            listener: PLYWebRedemptionListener?,
        ): Builder = apply {
            this.appHandlesRedemptionAlert = appHandlesRedemptionAlert
            this.webRedemptionListener = listener
        }

        /**
         * The stored anonymous id is replaced only when [override] is true or none is stored yet.
         */
        public fun anonymousUserId(id: UUID, override: Boolean = false): Builder = apply {
            this.anonymousUserId = id
            this.overrideAnonymousUserId = override
        }

        public fun themeMode(mode: PLYThemeMode): Builder = apply { this.themeMode = mode }

        public fun runningMode(mode: PLYRunningMode): Builder = apply { this.runningMode = mode }

        /**
         * Routes every backend call to [api] (an https base URL, see [normalizeProxyApiUrl]);
         * `null` goes back to the production hosts. A rejected URL leaves the setting unchanged.
         */
        public fun proxy(api: String?): Builder = apply {
            this.proxySet = true
            this.proxyApiUrl = api
        }

        /**
         * Applies the settings to [Fenteno] and hands the application context to the SDK.
         */
        public fun build(): Fenteno {
            // Set first, before the settings and the storage writes below.
            PLYManager.setContext(context)
            Fenteno.apiKey = apiKey
            Fenteno.logLevel = logLevel
            Fenteno.logcatEnabled = logcatEnabled
            Fenteno.allowDeeplink = allowDeeplink
            Fenteno.allowCampaigns = allowCampaigns
            Fenteno.automaticDeeplinkHandling = automaticDeeplinkHandling
            Fenteno.initialDeeplink = deeplinkUri
            Fenteno.appHandlesRedemptionAlert = appHandlesRedemptionAlert
            Fenteno.webRedemptionListener = webRedemptionListener
            runningMode?.let { Fenteno.runningMode = it }
            themeMode?.let { PLYPresentationManager.themeMode = it }
            if (proxySet) {
                val url = proxyApiUrl
                if (url == null) {
                    Fenteno.environment = Environment.PRODUCTION
                } else {
                    // A URL that normalizeProxyApiUrl rejects (null) keeps the current
                    // environment.
                    normalizeProxyApiUrl(url)?.let { Fenteno.environment = Environment.proxy(it) }
                }
            }
            PLYStoreManager.stores = stores
            // A null userId keeps the stored vendor id; building again does not log the user out.
            userId?.let { PLYManager.storage.vendorUserId = it }
            // Example: with an id already stored, anonymousUserId(id) keeps the stored one, while
            // anonymousUserId(id, override = true) replaces it.
            anonymousUserId?.let { id ->
                if (overrideAnonymousUserId || PLYManager.storage.anonymousUserId == null) {
                    PLYManager.storage.anonymousUserId = id.toString()
                }
            }
            // Returns the object itself, so `Builder(context)...build().start()` chains.
            return Fenteno
        }
    }
}
