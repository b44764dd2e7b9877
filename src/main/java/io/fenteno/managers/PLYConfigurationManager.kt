package io.fenteno.managers

import android.os.Build
import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.PLYError
import io.fenteno.models.getImageUrls
import io.fenteno.network.PLYApiRepository
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.PLYStorageMigrationHelper
import io.fenteno.storage.userData.PLYUserDataStorage
import io.fenteno.telemetry.withPropagatedSpan
import io.fenteno.views.CoilImageLoader
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class PLYConfigurationManager(
    private val storage: PLYStorage,
    private val apiService: PLYApiRepository
) {
    @Volatile
    private var job: Job? = null
    private val callback = AtomicReference<((PLYError?) -> Unit)?>(null)

    fun isConfigured(): Boolean {
        return PLYManager.isInitialized() && PLYSessionManager.sdkStarted
    }

    fun setCallback(callback: ((PLYError?) -> Unit)?) {
        // A null argument is ignored, so a callback that is still pending is never cleared by
        // passing null.
        if (callback != null) this.callback.set(callback)
    }

    private fun invokeCallback(error: PLYError?) {
        // getAndSet(null) makes each registered callback fire at most once, even when cancel, a
        // timeout and the job itself race to report; later reports become no-ops until setCallback
        // stores a new one.
        val callback = this.callback.getAndSet(null) ?: return
        try {
            callback.invoke(error)
        } catch (e: Throwable) {
            PLYLogger.e("Exception thrown by SDK configured callback", e)
        }
    }

    @Volatile
    internal var waitingToConfigure = false

    /**
     * Starts the deferred configuration job, if one has been created.
     */
    fun startConfiguration() {
        waitingToConfigure = false

        // Start the lazily created configuration job
        job?.start()
    }

    /**
     * Cancels the configuration and notifies the callback with an error.
     */
    fun cancel() {
        job?.cancel()
        waitingToConfigure = false

        invokeCallback(PLYError.Application("SDK was closed before the configuration completed"))
    }

    /**
     * Check persisted values and initialise the SDK
     */
    suspend fun configure(): Boolean {
        if (!PLYManager.isInitialized()) {
            invokeCallback(PLYError.Application("Application context not provided to SDK"))
            return false
        }

        if (isConfigured()) {
            invokeCallback(null)
            return true
        }

        // A new job is created only when none exists or the previous one has finished; an active
        // or not-yet-started lazy job is reused so concurrent configure() calls share one start.
        if (job == null || job?.isCompleted == true) {
            job?.cancel()
            // LAZY keeps the job idle until it is joined or startConfiguration() runs, which lets
            // the start be deferred while the app is in the background.
            job = fentenoScope.launch(start = CoroutineStart.LAZY) {
                // Test if another coroutine that was already launched has not already
                // setup the SDK
                if (PLYSessionManager.sdkStarted) {
                    PLYLogger.d("SDK already started, configuration skipped")
                    invokeCallback(null)
                    return@launch
                }
                try {
                    withPropagatedSpan(PLYManager.telemetryController, "fenteno.sdk.start") {
                        withContext(Dispatchers.IO) {
                            val startDate = System.currentTimeMillis()

                            withPropagatedSpan(PLYManager.telemetryController, "fenteno.sdk.init") {
                                init()
                            }
                            PLYProductsManager.fetchProducts()

                            val sdkStartDuration = System.currentTimeMillis() - startDate
                            PLYLogger.internalLog("SDK starting duration: ${sdkStartDuration}ms")
                            // Marked as started only after both init() and the product fetch
                            // succeed, so isConfigured() stays false on any failure in between.
                            PLYSessionManager.sdkStarted = true
                            PLYSessionManager.sdkStartDuration = sdkStartDuration
                            PLYSessionManager.sdkStartError = null

                            PLYEventManager.newEvent(PLYEvent.AppConfigured())
                        }
                    }
                    invokeCallback(null)
                    PLYManager.redemptionManager.flushPendingRedemption()
                    // Store purchases whose receipts were not validated yet are posted again.
                    fentenoScope.launch { PLYStoreManager.validatePendingTokens() }
                } catch (e: PLYError) {
                    // A cancelled job also lands in these catch blocks; ensureActive rethrows the
                    // cancellation so a closed SDK neither records a start error nor fires the
                    // callback a second time, since cancel() has already reported one.
                    coroutineContext.ensureActive()
                    PLYLogger.e("Unable to start sdk", e)
                    PLYSessionManager.sdkStarted = false
                    PLYSessionManager.sdkStartDuration = null
                    PLYSessionManager.sdkStartError = e.message
                    invokeCallback(e)
                    PLYManager.redemptionManager.abandonPendingRedemption()
                } catch (e: Exception) {
                    coroutineContext.ensureActive()
                    PLYLogger.e("Error to start sdk", e)
                    PLYSessionManager.sdkStarted = false
                    PLYSessionManager.sdkStartDuration = null
                    PLYSessionManager.sdkStartError = e.message
                    invokeCallback(PLYError.Unknown(e))
                    PLYManager.redemptionManager.abandonPendingRedemption()
                } finally {
                    // Start a new session
                    PLYSessionManager.startNewSession()
                }
            }

            // If the app has already been foregrounded before the configuration job
            // is initialized, start it immediately, otherwise set waitingToConfigure to true
            // so that the job can be started once the app comes to the foreground
            if (PLYSessionManager.isApplicationVisible()) {
                // join() on a lazy job also starts it.
                job?.join()
            } else {
                // Set before the second visibility check so a foreground transition in between
                // either sees this flag and starts the job, or is caught by the re-check below.
                waitingToConfigure = true
                // There is a possible race condition in which the app is brought to the foreground
                // after the first check and before the `waitingToConfigure` var update. That's why we do a second check.
                if (PLYSessionManager.isApplicationVisible()) {
                    waitingToConfigure = false
                    job?.join()
                    return true
                } else {
                    PLYLogger.d("SDK start deferred: application is not visible. Will resume when it comes to the foreground.")
                    // false here means "deferred", not failed; the callback fires later, once the
                    // job is started and completes.
                    return false
                }
            }
        } else {
            PLYLogger.d("Configuration already in progress, set a 20 seconds timeout")
            try {
                // Only callers that find a job already in progress are bounded by this timeout;
                // the first caller joins without a limit.
                withTimeout(20.seconds) {
                    job?.join()
                }
            } catch (e: TimeoutCancellationException) {
                PLYLogger.e("Configuration is taking too long, cancelling it")
                // Cancelling makes the job's own catch blocks rethrow via ensureActive, so only
                // the error below reaches the callback.
                job?.cancel("Configuration is taking too long")
                invokeCallback(PLYError.Application("Configuration is taking too long"))
                return false
            }
        }

        return true
    }

    @Throws(PLYError::class)
    internal suspend fun init() {
        val startMillis = System.currentTimeMillis()
        PLYLogger.d("Init SDK (v.6.2.0) ...")

        // Will check if user can do in app purchase
        try {
            // Store unavailability is reported through the callback but configuration continues;
            // because the callback is cleared once invoked, the final success or error of this
            // start is not delivered to it.
            PLYStoreManager.checkAvailabilityOfInAppPurchase(PLYManager.safeContext)
        } catch (e: PLYError) {
            // Do not throw the exception, just warn the user in the callback but do not
            // stop the SDK configuration
            withContext(Dispatchers.Main) {
                invokeCallback(e)
            }

            // Clearing sdkStarted here keeps the backend fetch below from being skipped.
            PLYSessionManager.sdkStarted = false
            PLYSessionManager.sdkStartDuration = null
            PLYSessionManager.sdkStartError = e.message
        }

        if (Fenteno.apiKey.isNullOrBlank()) {
            PLYLogger.e("Fenteno was not initialized. You must set an `apiKey` with `Fenteno.Builder()`")
            throw PLYError.Configuration.apply {
                message = "API key not set"
            }
        }

        // Synchronize with the backend
        if (!PLYSessionManager.sdkStarted) {
            PLYLogger.d("Fetching configuration")
            val configurationResponse = PLYManager.network {
                apiService.getConfiguration()
            }
            if (!configurationResponse.isSuccessful) {
                when (configurationResponse.code()) {
                    // 521 reports the error and returns normally, so the caller still marks the
                    // SDK as started; the callback, already consumed here, is not called again.
                    521 -> {
                        withContext(Dispatchers.Main){
                            invokeCallback(PLYError.Configuration.apply {
                                message = "Too many calls to start SDK"
                            })
                        }
                        return
                    }

                    // The cache is cleared and the code falls through to throw the network error
                    // like any other failed status.
                    403 -> { // FORBIDDEN, do not keep cache
                        PLYLogger.e("Access forbidden, check your API key")
                        storage.clear()
                    }
                }

                throw PLYError.Network(
                    configurationResponse.code(),
                    configurationResponse.errorBody()?.string()
                )
            }
        }
        PLYLogger.d("Configuration and products loaded")

        // Campaigns are allowed only if both the SDK setting and the backend configuration allow them
        Fenteno.allowCampaigns = Fenteno.allowCampaigns && PLYManager.configuration.allowCampaigns

        // Load privacy preferences
        PLYManager.privacyManager.load()

        // Configure telemetry from backend
        PLYManager.telemetryController.applyBackendConfiguration(
            wireSection = PLYManager.configuration.telemetry,
            configuredFontNames = PLYManager.configuration.fonts.mapNotNull { it.name },
        )

        // Update tracked events
        storage.saveTrackedEvents(PLYManager.configuration.trackedEvents)
        storage.saveTrackedCustomEvents(PLYManager.configuration.trackedCustomEvents)

        // Prefetch assets URL configuration
        fentenoScope.launch {
            // Prefetching runs in its own coroutine, so image loading neither delays nor fails the
            // start.
            val assetsUrls = getImageUrls(PLYManager.configuration.assetsToPrefetch)
            CoilImageLoader.prefetchImageAssets(assetsUrls)
        }

        val context = PLYManager.requireContext()

        // Migrate files stored in the app cache directory to app-specific storage if needed
        PLYStorageMigrationHelper.migrateFromCacheDirIfNeeded(context)

        // Load user data from local storage
        PLYUserDataStorage.loadUserData()

        // Retrieve ContentId from local storage
        PLYContentIdManager.retrieve()

        // Check if it's the first launch after installation or update
        checkFirstLaunch()

        PLYLogger.d("SDK ready")

        PLYLogger.internalLog("init duration: ${System.currentTimeMillis() - startMillis}ms")
    }

    private fun checkFirstLaunch() {
        // Without a context the version is not stored, so the first-launch check is simply retried
        // on the next start.
        val context = PLYManager.safeContext ?: return

        val lastClientVersionCode = storage.clientVersionCode

        val currentClientVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
        else
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()

        // Failing to read the install time only drops the install event; the update path still
        // works.
        val installedAt = try {
            DateUtils.toISO8601(Date(context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime))
        } catch (e: Exception) {
            PLYLogger.e("Error to get first install date", e)
            null
        }

        when {
            // Same version code: neither install nor update, e.g. an ordinary relaunch.
            lastClientVersionCode == currentClientVersionCode -> {
                // Nothing to update
            }

            // A changed install time means a fresh install, which takes precedence over an update.
            // With no stored version (first run) and an unreadable install time, AppUpdated is
            // sent instead.
            installedAt != null && storage.appInstalledAt != installedAt -> {
                storage.appInstalledAt = installedAt
                PLYEventManager.newEvent(PLYEvent.AppInstalled(installedAt))
            }

            else -> {
                PLYEventManager.newEvent(PLYEvent.AppUpdated())
            }
        }

        // Stored in every branch so each version change is reported only once.
        storage.clientVersionCode = currentClientVersionCode
    }
}
