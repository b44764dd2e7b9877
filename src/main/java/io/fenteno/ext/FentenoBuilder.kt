package io.fenteno.ext

import android.content.Context
import android.net.Uri
import io.fenteno.billing.Store
import io.fenteno.models.PLYError
import io.fenteno.views.presentation.PLYThemeMode
import java.util.UUID

/**
 * Fenteno SDK Kotlin DSL Builder
 *
 * A type-safe builder for configuring the Fenteno SDK using Kotlin's DSL syntax.
 * This provides a more idiomatic Kotlin alternative to the existing [Fenteno.Builder] installation.
 *
 * ## Basic Usage
 * ```kotlin
 * Fenteno {
 *     context(applicationContext)
 *     apiKey("your_api_key_here")
 *     logLevel(LogLevel.INFO)
 *     stores(listOf(GoogleStore()))
 *     userId("user_123")
 * }
 * ```
 *
 * ## Advanced Configuration
 * ```kotlin
 * Fenteno {
 *     context(applicationContext)
 *     apiKey("your_api_key_here")
 *     userId("user_123")
 *
 *     // Logging Configuration
 *     logLevel(LogLevel.DEBUG)
 *     logcatEnabled(true)
 *
 *     // Store Configuration
 *     stores(listOf(GoogleStore()))
 *
 *     // Feature Configuration
 *     allowDeeplink(true)
 *     allowCampaigns(true)
 *     automaticDeeplinkHandling(true)
 *
 *     // Event Handling
 *     onInitialized { error ->
 *         if (error == null) {
 *             Log.d("App", "Fenteno initialized successfully")
 *         } else {
 *             Log.e("App", "Fenteno initialization failed: ${error.message}")
 *         }
 *     }
 * }
 * ```
 *
 * ## Requirements
 * - [context] - Required; without it the SDK does not start
 */
@FentenoDsl
public class FentenoBuilder {

    /** Application context (required) */
    private var context: Context? = null

    /** Fenteno API key */
    private var apiKey: String? = null

    /** List of billing stores */
    private var stores: List<Store> = emptyList()

    /** SDK logging level (default: ERROR) */
    private var logLevel = LogLevel.ERROR

    /** Enable/disable Logcat output (default: true) */
    private var logcatEnabled = true

    /** User identifier (optional) */
    private var userId: String? = null

    /** Deeplink handling permission (default: true) */
    private var allowDeeplink = true

    /** Campaign display permission (default: true) */
    private var allowCampaigns = true

    /** Initial deeplink to be handled by SDK (optional) */
    private var deeplinkUri: Uri? = null

    /** Anonymous user identifier (optional) */
    private var anonymousUserId: UUID? = null

    /** Flag of anonymous user ID override (default: false). */
    private var overrideAnonymousUserId: Boolean = false

    /** Automatic or manual deeplink handling (default: true) */
    private var automaticDeeplinkHandling: Boolean = true

    /** Callback for SDK initialization results (optional) */
    private var onInitialized: ((PLYError?) -> Unit)? = null

    /** Theme mode configuration (optional) */
    private var themeMode: PLYThemeMode? = null

    /** Whether the app handles the web redemption alert itself */
    private var appHandlesRedemptionAlert: Boolean = false

    /** Listener for web redemption callback, triggered at the end of a redeem web user status  */
    private var webRedemptionListener: PLYWebRedemptionListener? = null

    /** Running mode of the SDK (default: Observer). */
    private var runningMode: PLYRunningMode = PLYRunningMode.Observer

    /** Whether runningMode has been explicitly set */
    private var runningModeExplicitlySet: Boolean = false

    /** The proxy API URL to set, or null to clear it. */
    private var proxyApiUrl: String? = null

    /** Whether [proxy] was ever called. */
    private var proxyExplicitlySet: Boolean = false

    // region Logging Configuration

    /**
     * Sets the SDK logging level (default: [LogLevel.ERROR]).
     *
     * ## Usage
     * ```kotlin
     * Fenteno {
     *     logLevel(LogLevel.DEBUG)
     * }
     * ```
     *
     * @param level The desired log level
     * @return This builder instance for method chaining
     */
    public fun logLevel(level: LogLevel): FentenoBuilder {
        logLevel = level
        return this
    }

    /**
     * Enables or disables Logcat output for Fenteno SDK logs (default: enabled).
     *
     * ## Usage
     * ```kotlin
     * Fenteno {
     *     logcatEnabled(false) // Disable Logcat output
     * }
     * ```
     *
     * @param enabled `true` to enable Logcat output, `false` to disable
     * @return This builder instance for method chaining
     */
    public fun logcatEnabled(enabled: Boolean): FentenoBuilder {
        logcatEnabled = enabled
        return this
    }

    // endregion

    // region Store Configuration

    /**
     * Sets the billing stores for this Android application.
     *
     * ## Usage
     * ```kotlin
     * Fenteno {
     *     stores(listOf(GoogleStore()))
     * }
     * ```
     *
     * @param list List of [io.fenteno.billing.Store] implementations to use
     * @return This builder instance for method chaining
     */
    public fun stores(list: List<Store>): FentenoBuilder {
        // The list is forwarded as given; an empty list, the default, is passed on unchanged.
        stores = list
        return this
    }

    // endregion

    // region SDK Behavior Configuration

    /**
     * Controls whether deeplink handling is allowed (default: allowed).
     *
     * ## Usage
     * ```kotlin
     * Fenteno {
     *     allowDeeplink(false) // Disable deeplink processing
     * }
     * ```
     *
     * @param allow `true` to allow deeplink handling, `false` to disable
     * @return This builder instance for method chaining
     */
    public fun allowDeeplink(allow: Boolean): FentenoBuilder {
        allowDeeplink = allow
        return this
    }


    /**
     * Controls whether campaigns display is allowed (default: allowed).
     *
     * ## Usage
     * ```kotlin
     * Fenteno {
     *     allowCampaigns(false) // Disable campaign displays
     * }
     * ```
     *
     * @param allow `true` to allow campaign displays, `false` to disable
     * @return This builder instance for method chaining
     */
    public fun allowCampaigns(allow: Boolean): FentenoBuilder {
        allowCampaigns = allow
        return this
    }


    // endregion

    // region User Management

    /**
     * Sets the initial user identifier.
     *
     * ## Usage
     * ```kotlin
     * Fenteno {
     *     userId("user_12345")
     * }
     * ```
     *
     * @param id The unique user identifier
     * @return This builder instance for method chaining
     */
    public fun userId(id: String?): FentenoBuilder {
        // A null id is forwarded as is, which clears any id set by an earlier call.
        userId = id
        return this
    }

    // endregion

    // region Initialization Tracking

    /**
     * Sets a callback to be notified when SDK initialization completes.
     *
     * The callback receives `null` on success or a [PLYError] on failure.
     * When no context was set, it receives [PLYError.Configuration].
     *
     * ## Usage
     * ```kotlin
     * Fenteno {
     *     onInitialized { error ->
     *         if (error == null) {
     *             Log.d("App", "Fenteno ready for use")
     *         } else {
     *             Log.e("App", "Fenteno failed to initialize: ${error.message}")
     *         }
     *     }
     * }
     * ```
     *
     * @param handler Callback receiving `null` on success or a [PLYError] on failure
     * @return This builder instance for method chaining
     */
    public fun onInitialized(handler: ((PLYError?) -> Unit)?): FentenoBuilder {
        onInitialized = handler
        return this
    }

    // endregion

    // region Theme Configuration

    /**
     * Sets the theme mode for the Paywall UI.
     *
     * @param mode The theme mode to apply
     * @return This builder instance for method chaining
     * @see io.fenteno.views.presentation.PLYThemeMode
     */
    public fun themeMode(mode: PLYThemeMode): FentenoBuilder {
        themeMode = mode
        return this
    }

    /**
     * Sets a new web redemption listener
     *
     * When you set your own listener, you are responsible for handling redemption completion.
     */
    public fun webRedemptionListener(
        listener: PLYWebRedemptionListener?
    ): FentenoBuilder = webRedemptionListener(false, listener)

    /**
     * The two values are set together on every call, so the single-argument overload always resets
     * appHandlesRedemptionAlert to false.
     */
    public fun webRedemptionListener(
        appHandlesRedemptionAlert: Boolean,
        listener: PLYWebRedemptionListener?
    ): FentenoBuilder {
        // A null listener is stored as is and forwarded, so it clears a listener given by an
        // earlier call on this builder.
        this.webRedemptionListener = listener
        this.appHandlesRedemptionAlert = appHandlesRedemptionAlert
        return this
    }

    // endregion

    // region Initialization

    /**
     * Sets the application context for the SDK.
     *
     * This is **REQUIRED**: without it the SDK does not start and the
     * [onInitialized] callback receives [PLYError.Configuration].
     *
     * ## Valid Usage
     * ```kotlin
     * Fenteno {
     *     context(applicationContext)
     * }
     * ```
     *
     * @param context The Android Application Context
     * @return This builder instance for method chaining
     */
    public fun context(context: Context): FentenoBuilder {
        // Kept for start, where it is the only value whose absence stops the SDK from starting.
        this.context = context
        return this
    }

    /**
     * Sets the Fenteno API key. Without it the start fails with "API key not set".
     *
     * ## Usage
     * ```kotlin
     * Fenteno {
     *     apiKey("your_api_key_here")
     * }
     * ```
     *
     * @param key The API key from the Fenteno Dashboard
     * @return This builder instance for method chaining
     */
    public fun apiKey(key: String): FentenoBuilder {
        apiKey = key
        return this
    }


    /**
     * Sets the deeplink URI to be handled during SDK initialization.
     *
     * @param uri The deeplink URI to be handled, or `null` to clear
     * @return This builder instance for method chaining
     */
    public fun handleDeeplink(uri: Uri?): FentenoBuilder {
        // Passing null clears a URI given earlier on this builder; start forwards the value even
        // when it is null.
        this.deeplinkUri = uri
        return this
    }

    /**
     * Sets the initial anonymous user identifier.
     *
     * ## Usage
     * ```kotlin
     * Fenteno {
     *     anonymousUserId(UUID.randomUUID())
     * }
     * ```
     *
     * @param id The anonymous user identifier
     * @param override Whether to override anonymous user ID or not (default is false)
     * @return This builder instance for method chaining
     */
    public fun anonymousUserId(id: UUID, override: Boolean = false): FentenoBuilder {
        this.anonymousUserId = id
        this.overrideAnonymousUserId = override
        return this
    }

    /**
     * Enables or disables automatic deeplink handling (default: enabled).
     *
     * @param enabled `true` to enable automatic handling, `false` for manual only
     * @return This builder instance for method chaining
     */
    public fun automaticDeeplinkHandling(enabled: Boolean): FentenoBuilder {
        automaticDeeplinkHandling = enabled
        return this
    }

    /**
     * Sets the running mode of the SDK. Forwarded to the SDK only when called.
     *
     * @param mode The running mode to use
     * @return This builder instance for method chaining
     */
    public fun runningMode(mode: PLYRunningMode): FentenoBuilder {
        // Every setter only records a value; nothing reaches the SDK until start runs, so the
        // order of calls inside the block does not matter except that later calls overwrite
        // earlier ones.
        this.runningMode = mode
        this.runningModeExplicitlySet = true
        return this
    }

    /**
     * Sets the proxy API base URL. Forwarded to the SDK only when called.
     *
     * @param api The API base URL, or `null` to clear it.
     * @return This builder instance for method chaining
     */
    public fun proxy(api: String? = null): FentenoBuilder = apply {
        // Each call replaces the previous value; the last proxy call before start wins, and it is
        // not validated here.
        proxyApiUrl = api
        proxyExplicitlySet = true
    }

    /**
     * Starts the SDK with the configured settings.
     *
     * When no application context was provided, an error is logged and
     * [onInitialized] receives [PLYError.Configuration].
     */
    internal fun start(): Fenteno {
        // With no context nothing is built and Fenteno.start is never called; the callback is
        // still invoked once, with PLYError.Configuration, so callers waiting on it are not left
        // hanging.
        this.context?.let { ctx ->
            Fenteno.Builder(ctx)
                .apiKey(apiKey ?: "")
                .userId(userId)
                .stores(stores)
                .logLevel(logLevel)
                .logcatEnabled(logcatEnabled)
                .allowDeeplink(allowDeeplink)
                .allowCampaigns(allowCampaigns)
                .automaticDeeplinkHandling(automaticDeeplinkHandling)
                .handleDeeplink(deeplinkUri)
                .webRedemptionListener(appHandlesRedemptionAlert, webRedemptionListener)
                .apply {
                    // The override flag is only forwarded together with an id; override set
                    // without a call to anonymousUserId has no effect.
                    anonymousUserId?.let { id -> anonymousUserId(id, overrideAnonymousUserId) }
                    // Forwarded only when set, so the SDK keeps its own theme default when
                    // themeMode was never called.
                    themeMode?.let { themeMode(it) }
                    // Gated by runningModeExplicitlySet so the Observer default held here is never
                    // forwarded and cannot override the SDK's own default when runningMode was not
                    // called.
                    if (runningModeExplicitlySet) runningMode(runningMode)
                    // Gated by proxyExplicitlySet rather than by a null check, so proxy(null)
                    // still reaches the SDK and clears a URL, while never calling proxy leaves the
                    // SDK's own setting untouched.
                    if (proxyExplicitlySet) proxy(proxyApiUrl)
                }
                .build()
                .also {
                    // Started only after build() has applied every option above; starting first
                    // would run with the configuration incomplete.
                    Fenteno.start(onInitialized)
                }
        } ?: run {
            // Logged as well as reported through the callback, because onInitialized may be null
            // and the failure would then go unseen.
            PLYLogger.e("Fenteno SDK cannot start: context is required. Call context(applicationContext) inside the Fenteno { } block.")
            onInitialized?.invoke(PLYError.Configuration)
        }
        // The Fenteno object is returned on both paths, including the one that failed for lack
        // of a context, so the return value does not show whether startup happened.
        return Fenteno
    }

    // endregion
}
