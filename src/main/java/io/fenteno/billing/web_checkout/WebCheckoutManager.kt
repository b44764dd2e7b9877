/*
 * Starts a web checkout and then polls the backend until the receipt reaches a final status.
 * getClientReferenceId posts the current paywall presentation and attributes, then returns the
 * receipt id. For a supported provider it also prepares a polling job, which only runs once
 * startPolling is called. That job hands each status to a ReceiptPollListener, which updates
 * PLYStoreManager state and emits events. While the app is in the background, polling waits on a
 * continuation kept in pollingContinuation; onStart resumes it and cancelProcess cancels it.
 */
package io.fenteno.billing.web_checkout

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.fenteno.billing.ReceiptAttributes
import io.fenteno.billing.ReceiptPollEngine
import io.fenteno.billing.ReceiptPollListener
import io.fenteno.billing.refreshEntitlementsFromReceipt
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYReceiptStatus
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.internal.util.DateUtils
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYApiErrorResponse
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.models.PLYWebCheckoutReceiptBody
import io.fenteno.models.format
import io.fenteno.network.PLYApiRepository
import io.fenteno.storage.userData.PLYUserDataStorage
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import retrofit2.Response

/**
 * Acts as its own coroutine scope and as a process lifecycle observer. Only onStart does any work,
 * by waking a pending foreground wait.
 */
internal class WebCheckoutManager(
    private val apiService: PLYApiRepository
) : PLYCoroutineScope, DefaultLifecycleObserver {

    /**
     * As a SupervisorJob, one failing child coroutine does not cancel it or its other children.
     */
    override val job = SupervisorJob()

    /**
     * Holds at most one lazily started polling coroutine: prepareReceiptPolling replaces it,
     * startPolling starts it, and cancelProcess cancels it and sets it to null.
     */
    private var pollingJob: Job? = null

    /**
     * Observers are added and removed through this handler because androidx Lifecycle requires
     * those calls on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Every reader takes the value with getAndSet(null), so a stored continuation is resumed or
     * cancelled at most once.
     */
    private val pollingContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)

    // Suspends until the app returns to the foreground; gives up and cancels the process after 20 minutes
    internal suspend fun awaitForegroundIfNeeded() {
        // When the app is already visible, no observer is registered and polling goes on at once.
        if (isAppInForeground()) return

        try {
            // If the timeout fires, the TimeoutCancellationException is caught below and
            // cancelProcess ends the polling job itself.
            withTimeout(20.minutes) {
                // The continuation is stored before the observer is posted. A LifecycleRegistry
                // delivers onStart at once to an observer added while the process is already
                // started, and that onStart must find the continuation.
                suspendCancellableCoroutine { continuation ->
                    pollingContinuation.set(continuation)
                    mainHandler.post {
                        ProcessLifecycleOwner.get().lifecycle.addObserver(this@WebCheckoutManager)
                    }

                    // Runs on timeout or on cancelProcess, so that the observer does not outlive a
                    // wait that was abandoned.
                    continuation.invokeOnCancellation {
                        mainHandler.post {
                            ProcessLifecycleOwner.get().lifecycle.removeObserver(this@WebCheckoutManager)
                        }
                    }
                }
            }
        } catch (_: TimeoutCancellationException) {
            cancelProcess()
        }
    }

    /**
     * These overrides only call the default implementations; onStart is the one that acts.
     */
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        // The isActive check skips a continuation that was already cancelled by the timeout or by
        // cancelProcess.
        pollingContinuation.getAndSet(null)
            ?.takeIf { it.isActive }
            ?.resume(Unit)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    private fun isAppInForeground(): Boolean = PLYSessionManager.isApplicationVisible()

    /**
     * Reads the raw error body on Dispatchers.Default. It returns null when the response or its
     * body is absent, or when reading throws IOException. An OkHttp body can be read only once, so
     * callers must not read it again.
     */
    private suspend fun getErrorMessage(response: Response<PLYReceiptResponse>?): String? {
        return try {
            withContext(Dispatchers.Default) {
                val errorBody = response?.errorBody()
                val errorBodyString = errorBody?.string()

                PLYLogger.d("Network Error $errorBodyString")
                errorBodyString
            }
        } catch (e: IOException) {
            PLYLogger.d("Error parsing error", e)
            null
        }
    }

    /**
     * Can be called repeatedly: a null job or continuation is skipped. The listener callbacks call
     * it from inside the polling coroutine, so it cancels the very job that called it.
     */
    fun cancelProcess() {
        pollingJob?.cancel()
        pollingJob = null

        // Cancelling the continuation also runs its invokeOnCancellation handler, which posts a
        // second observer removal.
        pollingContinuation.getAndSet(null)?.cancel()

        mainHandler.post {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(this@WebCheckoutManager)
        }
    }

    /**
     * The job is created with CoroutineStart.LAZY, so nothing is sent until startPolling. Any
     * earlier job is cancelled first.
     */
    private fun prepareReceiptPolling(
        receipt: PLYReceipt,
        provider: PLYWebCheckoutProvider,
        url: String
    ) {
        pollingJob?.cancel()
        pollingJob =
            launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
                // --- Event: receipt_created ---
                PLYEventManager.newEvent(PLYEvent.ReceiptCreated(presentation = PLYSessionManager.lastPurchasedActionPresentation))

                val freqMs = PLYManager.configuration.webCheckoutReceiptStatusPollingFrequency
                val maxMs = PLYManager.configuration.webCheckoutReceiptValidationTimeout
                val listener = webCheckoutPollListener(provider, url)
                // The configuration gives milliseconds; the engine polls every whole second count,
                // as many times as fit in the timeout.
                val frequencySeconds = TimeUnit.MILLISECONDS.toSeconds(freqMs).toInt().coerceAtLeast(1)
                // For example, freqMs = 2500 gives 2 seconds, and maxMs = 60000 then gives 60000 /
                // 2000 = 30 retries. freqMs = 500 becomes 0 seconds, which is raised to 1.
                val engine = ReceiptPollEngine(
                    frequencySeconds = frequencySeconds,
                    timeoutRetries = maxMs / TimeUnit.SECONDS.toMillis(frequencySeconds.toLong()),
                    checkReceipt = {
                        PLYManager.network {
                            // Called by the engine on each attempt with the same receipt id and
                            // provider value.
                            apiService.checkReceipt(receipt.id, provider.value)
                        }
                    },
                    listener = listener,
                    awaitForeground = { awaitForegroundIfNeeded() }
                )
                engine.poll(this)
            }
    }

    /**
     * Maps each receipt outcome reported by the engine to state changes and events. Absent,
     * completed, failed and pending all end with cancelProcess.
     */
    private fun webCheckoutPollListener(
        provider: PLYWebCheckoutProvider,
        url: String
    ): ReceiptPollListener {
        return object : ReceiptPollListener {
            /**
             * A missing receipt is reported as a validation failure, and the paywall presentation
             * is dropped.
             */
            override suspend fun onAbsent(receipt: PLYReceipt) {
                PLYSessionManager.clearLastPurchasedActionPresentation()
                PLYLogger.w("No receipt found")
                webCheckoutFailed(provider, url)
                cancelProcess()
            }

            override suspend fun onCompleted(
                scope: CoroutineScope,
                receipt: PLYReceipt,
                purchases: PLYPurchaseResponse?
            ) {
                // Any Throwable thrown in these steps turns a completed receipt into the failure
                // path.
                try {
                    Fenteno
                        .mutableDataPurchase
                        .value = null

                    // Any pending purchase-flow callback is completed with null.
                    val handler = PLYStoreManager.takeFlowResultHandler()
                    handler?.invoke(null)

                    refreshEntitlementsFromReceipt(scope, purchases)
                    // --- Event: receipt_validated ---
                    PLYEventManager.newEvent(PLYEvent.ReceiptValidated(presentation = PLYSessionManager.lastPurchasedActionPresentation))
                    val currentPresentation = PLYSessionManager.lastPurchasedActionPresentation
                    // A conversion is recorded only when the presentation has an internalId.
                    if (currentPresentation?.internalId != null) {
                        PLYUserDataStorage.updateConvertedScreenEntity(
                            currentPresentation.internalId,
                            currentPresentation.internalPlacementId,
                            DateUtils.getCurrentDate()
                        )
                    }

                    // The content id and presentation are cleared only after the events above have
                    // read them.
                    PLYStoreManager.updateState(State.PurchaseComplete())
                    PLYEvent.contentId = null
                    PLYSessionManager.clearLastPurchasedActionPresentation()
                    cancelProcess()
                } catch (_: Throwable) {
                    webCheckoutFailed(provider, url)
                    cancelProcess()
                }
            }

            override suspend fun onFailed(receipt: PLYReceipt) {
                val error = PLYError.ValidationFailed()
                // The backend's error message is used when present; otherwise the default
                // ValidationFailed message stays.
                error.message = receipt.errorMessage ?: error.message
                // The ReceiptFailed event is built before the presentation is cleared, so it keeps
                // the paywall's presentation.
                PLYEventManager.newEvent(
                    PLYEvent.ReceiptFailed(
                        error,
                        presentation = PLYSessionManager.lastPurchasedActionPresentation
                    )
                )
                PLYSessionManager.clearLastPurchasedActionPresentation()
                PLYLogger.w("Receipt verification failed ${error.message}")
                webCheckoutFailed(provider, url)
                cancelProcess()
            }

            /**
             * A receipt that is still pending when the engine gives up is handled like a failure.
             */
            override suspend fun onPending(receipt: PLYReceipt) {
                webCheckoutFailed(provider, url)
                cancelProcess()
            }

            /**
             * Unlike the other outcomes, this one neither calls cancelProcess nor clears the
             * presentation.
             */
            override suspend fun onTimeout() {
                PLYLogger.w("Receipt validation timeout")
                PLYEventManager.newEvent(
                    PLYEvent.ReceiptFailed(
                        PLYError.ReceiptValidationTimeOut,
                        presentation = PLYSessionManager.lastPurchasedActionPresentation
                    )
                )
                // The error is set on State.PurchaseFailed itself before that value is passed as
                // the new state.
                PLYStoreManager.updateState(State.PurchaseFailed.apply { error = PLYError.ReceiptValidationTimeOut })
                PLYEventManager.newEvent(
                    PLYEvent.WebCheckoutTimedOut(
                        provider.name,
                        url,
                        "Receipt validation timeout"
                    )
                )
            }

            /**
             * Only the state changes here; polling is not cancelled.
             */
            override suspend fun onTransmitting(receipt: PLYReceipt) {
                PLYStoreManager.updateState(State.WebCheckoutTransmitting)
            }
        }
    }

    /**
     * A blank URL sets PurchaseFailed and returns null without any request. An HTTP error throws
     * PLYError.Network for supported providers and gives a null receipt for the others. An already
     * completed receipt sets PurchaseComplete and throws. Otherwise it returns the receipt id, and
     * the caller must then call startPolling.
     */
    suspend fun getClientReferenceId(provider: PLYWebCheckoutProvider, url: String?): String? {
        if (url.isNullOrBlank()) {
            PLYStoreManager.updateState(
                State.PurchaseFailed.apply {
                    error = PLYError.Unknown().apply {
                        this.message = "Web URL is null or blank"
                    }
                }
            )

            return null
        }

        val response = sendReceipt(provider)

        val receipt = if (response.isSuccessful) {
            response.body()?.receipt
        } else {
            PLYLogger.d("Network Error $response")
            // This reads the error body, so the body can be parsed from the returned string only.
            val errorBodyString = getErrorMessage(response)
            val error = PLYApiErrorResponse.parseError(errorBodyString)

            val networkError = PLYError.Network(response.code(), error?.format())
            PLYLogger.w("Send receipt error $networkError")

            if (provider.isSupported()) {
                webCheckoutFailed(provider, url)
                throw networkError
            } else {
                null
            }
        }

        if (receipt?.validationStatus === PLYReceiptStatus.COMPLETED) {
            PLYStoreManager.updateState(State.PurchaseComplete())
            throw IllegalStateException("Web checkout receipt ${receipt?.id} is already completed with (status=${receipt?.validationStatus})")
        }

        // The id is returned even when the provider is unsupported and no polling is prepared.
        val receiptId = receipt?.id

        if (receipt != null) {
            if (provider.isSupported()) {
                prepareReceiptPolling(
                    receipt,
                    provider,
                    url
                )
            }
        }

        return receiptId
    }

    /**
     * Does nothing if no job was prepared or the job has already started.
     */
    fun startPolling() {
        pollingJob?.start()
    }

    private suspend fun sendReceipt(webCheckoutProvider: PLYWebCheckoutProvider): Response<PLYReceiptResponse> {
        // The presentation is read before the network block runs, so the body describes the
        // paywall as it was when the call began.
        val currentPresentation = PLYSessionManager.lastPurchasedActionPresentation

        return PLYManager.network {
            val receiptAttributes = ReceiptAttributes.snapshot()

            val receiptBody = PLYWebCheckoutReceiptBody(
                abTestId = currentPresentation?.internalAbTestId,
                abTestVariantId = currentPresentation?.internalAbTestVariantId,
                presentationId = currentPresentation?.internalId,
                placementId = currentPresentation?.internalPlacementId,
                campaignId = currentPresentation?.internalCampaignId,
                flowId = currentPresentation?.flow?.id,
                stepId = currentPresentation?.flow?.stepId,
                contentId = (currentPresentation?.contentId ?: PLYEvent.contentId),
                audienceId = currentPresentation?.internalAudienceId,
                builtInAttributes = receiptAttributes.builtIn,
                customAttributes = receiptAttributes.custom,
                triggeringEventType = currentPresentation?.triggeringEvent?.type,
                triggeringEventName = currentPresentation?.triggeringEvent?.name
            )

            apiService.verifyWebCheckout(webCheckoutProvider.value, receiptBody)
        }
    }

    /**
     * Used by every failure path here and by getClientReferenceId. It always reports
     * ValidationFailed with the AbsentReceipt message, whatever the cause.
     */
    internal fun webCheckoutFailed(provider: PLYWebCheckoutProvider, url: String) {
        PLYStoreManager.updateState(State.PurchaseFailed.apply { error = PLYError.ValidationFailed() })

        PLYEventManager.newEvent(
            PLYEvent.WebCheckoutError(
                provider.name,
                url,
                PLYError.AbsentReceipt.message
            )
        )
    }
}
