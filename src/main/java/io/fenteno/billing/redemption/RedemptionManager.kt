package io.fenteno.billing.redemption

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

import io.fenteno.R
import io.fenteno.billing.ReceiptPollListener
import io.fenteno.billing.refreshEntitlementsFromReceipt
import io.fenteno.common.isLive
import io.fenteno.common.PLYCoroutineScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.ext.adoptAnonymousUserIdIfUnset
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.models.PLYApiErrorResponse
import io.fenteno.models.PLYErrorEnvelope
import io.fenteno.models.PLYPurchaseContext
import io.fenteno.models.PLYPurchaseResponse
import io.fenteno.models.PLYReceipt
import io.fenteno.models.PLYReceiptResponse
import io.fenteno.models.PLYWebRedemptionResult
import io.fenteno.models.RedemptionProperties
import io.fenteno.models.RedemptionPurchaseContext
import io.fenteno.models.toSubscriptionData
import io.fenteno.network.PLYApiRepository
import io.fenteno.telemetry.OperationHandle
import io.fenteno.telemetry.TelemetryController
import io.fenteno.views.redemption.RedemptionAlertPresenter

import android.app.Activity

import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import retrofit2.Response

/**
 * Runs web redemptions: accepts a redemption token behind a single-flight gate (first wins),
 * POSTs it to `/redemptions`, maps the response to a [RedemptionOutcome], polls the resulting
 * receipt, and reports the outcome through an event, the listener and an outcome alert.
 *
 * A redemption that arrives before the SDK is configured is kept until [flushPendingRedemption]
 * or [abandonPendingRedemption]. Every started flow is bounded by a watchdog
 * ([watchdogTimeoutMs]), and every settle path releases the gate and runs the listeners added
 * through [addOnSettledListener].
 */
internal class RedemptionManager(
    private val apiRepositoryProvider: () -> PLYApiRepository = { PLYManager.apiService },
    private val alertPresenter: RedemptionAlertPresenter = RedemptionAlertPresenter(),
    private val dialogController: RedemptionDialogController = DefaultRedemptionDialogController(),
    private val receiptPoller: RedemptionReceiptPoller = DefaultRedemptionReceiptPoller(),
    /**
     * Refreshes the entitlements once the redemption receipt completed; defaults to the receipt
     * entitlement refresh.
     */
    private val refreshEntitlements: suspend (CoroutineScope, PLYPurchaseResponse?) -> Unit = { scope, purchases ->
        refreshEntitlementsFromReceipt(scope, purchases)
    },
    /**
     * Persists the backend `purchase_context` of a confirmed redemption; the result feeds the
     * purchase context of the receipt poll. Defaults to [WebRedemptionContextMapper].
     */
    private val saveWebRedemptionContext: suspend (JsonElement?) -> PLYPurchaseContext? = { json ->
        WebRedemptionContextMapper().save(json)
    },
    private val emitEvent: (RedemptionOutcome, String?) -> Unit = { outcome, flowToken ->
        PLYEventManager.newEvent(outcome.toEvent(flowToken.orEmpty()))
    },
    /**
     * Receives the redemption result of every settled flow, alongside the emitted event.
     */
    private val notifyListener: (PLYWebRedemptionResult) -> Unit = ::deliverRedemptionResultOnMain,
    private val appHandlesAlert: () -> Boolean = { Fenteno.appHandlesRedemptionAlert },
    private val isConfigured: () -> Boolean = { PLYManager.isConfigured() },
    /**
     * Source of the telemetry controller. Every accepted intake opens an operation that the flow
     * ends on every settle path, with the terminal reason as an attribute. Default
     * [PLYManager.telemetryController].
     */
    private val telemetry: () -> TelemetryController? = { PLYManager.telemetryController },
    /**
     * Dispatcher of the redemption POST, so that it never runs on the caller's thread.
     * Default [Dispatchers.IO].
     */
    private val networkDispatcher: CoroutineDispatcher = Dispatchers.IO,
    /**
     * The ceiling of one flow: when it passes while the flow is still unsettled, the flow is
     * cancelled and settles as [RedemptionOutcome.GenericError].
     */
    private val watchdogTimeoutMs: Long = WATCHDOG_TIMEOUT_MS,
) : PLYCoroutineScope {

    /** CAS gate enforcing single-flight: a second intake while it is held is ignored (first-wins). */
    private val gateHeld = AtomicBoolean(false)

    /** Guards [pendingRedemption], [pendingAlert] and the job transitions. */
    private val lock = Any()

    /** A redemption received while the SDK is still configuring; flushed by [flushPendingRedemption]. */
    private var pendingRedemption: PendingRedemption? = null

    /** Parent job of the redemption coroutines. */
    override val job: CompletableJob = SupervisorJob()

    /** The deadline watchdog for the active flow; cancelled on settle/close, absent while gate is off. */
    @Volatile
    private var watchdogJob: Job? = null

    /** The running flow coroutine, so a fired watchdog can cancel it before forcing the dialog. */
    @Volatile
    private var flowJob: Job? = null

    /**
     * Set once the flow reported its outcome; makes [settle] run at most once per flow. Each flow
     * gets its own flag, so a finishing flow never resets or sets the flag of a newer one.
     */
    @Volatile
    private var settled = AtomicBoolean(false)

    /** The outcome alert awaiting acknowledgment; presented again on a foreground activity while it has no live host. */
    @Volatile
    private var pendingAlert: PendingAlert? = null

    /** Called each time a flow settles and the gate is released. */
    private val onSettledListeners = CopyOnWriteArrayList<() -> Unit>()

    /** The correlation id of the flow currently holding the gate; stamped in every log line. */
    @Volatile
    private var flowId: String? = null

    /** The token of the flow currently holding the gate; passed along with its event. */
    @Volatile
    private var flowToken: String? = null

    /** The open telemetry operation of the flow holding the gate. */
    private val activeOperation = AtomicReference<ActiveOperation?>(null)

    /**
     * Accept a redemption [token]. Takes the single-flight gate and starts the flow; concurrent
     * redeems while a flow is in progress are ignored (first-wins). The POST itself runs on
     * [networkDispatcher].
     *
     * If the SDK is not yet configured the token is stashed and the flow is started later by
     * [flushPendingRedemption], carrying [activity] for the loading overlay. [auid] is adopted as
     * the anonymous user id when none is set yet ([adoptAnonymousUserIdIfUnset]).
     */
    fun redeem(token: String, auid: String?, activity: Activity?, trigger: RedemptionTrigger = RedemptionTrigger.Deeplink) {
        adoptAnonymousUserIdIfUnset(auid)

        // The anonymous user id above is adopted even when this check rejects the request. Only
        // the gate decides first-wins: the losing caller gets no flow, event, listener callback or
        // telemetry operation.
        if (!gateHeld.compareAndSet(false, true)) {
            PLYLogger.internalLog(tag("another redemption is already in progress; ignoring this request (first-wins)."), level = LogLevel.WARN)
            return
        }
        // A fresh correlation id per flow: every log line of the flow is traceable end-to-end.
        settled = AtomicBoolean(false)
        // The id is the first 8 characters of a random UUID, used only to correlate log lines, for
        // example `[Redemption 1a2b3c4d]`.
        val newFlowId = UUID.randomUUID().toString().take(8)
        flowId = newFlowId
        flowToken = token
        PLYLogger.internalLog(tag("intake accepted; gate ON."), level = LogLevel.INFO)

        // Open the telemetry operation once the gate is ON (a concurrent redeem never opens one).
        // It is ended on every settle path.
        telemetry()?.let { controller ->
            controller.operationStart(REDEMPTION_OPERATION)?.let { handle ->
                activeOperation.set(ActiveOperation(controller, handle, trigger))
            }
        }

        // A stashed redemption keeps the gate held but has no watchdog or flow job yet. The gate
        // is released only by a later flush that settles, by abandonPendingRedemption, or by
        // close. Until then every other redeem is ignored.
        if (!isConfigured()) {
            synchronized(lock) {
                pendingRedemption = PendingRedemption(token = token, activityRef = WeakReference(activity))
            }
            PLYLogger.internalLog(tag("SDK not configured yet; redemption stashed as pending until configuration completes."))
            return
        }

        startFlow(token, activity)
    }

    /**
     * Starts a [redeem] that arrived before the SDK finished configuring.
     */
    fun flushPendingRedemption() {
        // The take-and-clear happens under the lock, so flush and abandon can never both act on
        // the same pending redemption.
        val pending = synchronized(lock) {
            val current = pendingRedemption
            pendingRedemption = null
            current
        } ?: return

        PLYLogger.internalLog(tag("configuration complete; flushing pending redemption."))
        // The activity may have been collected since intake. The flow then starts with a null
        // intake activity.
        startFlow(pending.token, pending.activityRef.get())
    }

    /** Launches the flow and its watchdog, armed for [watchdogTimeoutMs]. */
    private fun startFlow(token: String, intakeActivity: Activity?) {
        val activityRef = WeakReference(intakeActivity)
        PLYLogger.internalLog(tag("flow started; watchdog armed (${watchdogTimeoutMs}ms)."))
        // flowJob is assigned before the watchdog is launched, so a fired watchdog always finds
        // the flow job to cancel.
        flowJob = launch {
            runFlow(this, token, activityRef)
        }
        watchdogJob = launch {
            delay(watchdogTimeoutMs)
            // Only a flow that is still unsettled when the deadline passes is cancelled and
            // settled as a visible error.
            if (gateHeld.get() && !settled.get()) {
                PLYLogger.internalLog(tag("flow exceeded the ${watchdogTimeoutMs}ms watchdog; cancelling and forcing a generic error."), level = LogLevel.ERROR)
                flowJob?.cancel()
                // The flow is cancelled first, then settled here. When the cancelled flow's
                // finally block calls settle, the settled flag has already been set, so it reports
                // nothing.
                settle(RedemptionOutcome.GenericError(), intakeActivity = activityRef.get())
            }
        }
    }

    // Internals

    private suspend fun runFlow(scope: CoroutineScope, token: String, activityRef: WeakReference<Activity?>) {
        val flowSettled = settled
        try {
            showProgressDialog(resolveTargetActivity(activityRef.get()))

            PLYLogger.internalLog(tag("sending POST /redemptions (attempt 1/$MAX_REGISTER_ATTEMPTS)."))
            val response = redeemCatching(token)
            if (response != null) {
                handleResponse(scope, response, token, activityRef, attempt = 1)
            } else {
                // The POST itself could not reach Fenteno (timeout / transport failure).
                settle(RedemptionOutcome.NetworkError, intakeActivity = activityRef.get())
            }
        } finally {
            // Safety net: whatever ends the flow (an outcome, a cancellation or an exception), the
            // user is left with feedback. [settle] no-ops once an outcome was already reported, so
            // this only fires when the flow ended without one; a throwable still propagates. It
            // checks this flow's own flag, as a settle listener may have started a new flow.
            settle(RedemptionOutcome.GenericError(), intakeActivity = activityRef.get(), flowSettled = flowSettled)
        }
    }

    /**
     * POSTs [token] on [networkDispatcher]. Cancellation propagates; any other failure is logged
     * and mapped to `null`, which the callers settle as [RedemptionOutcome.NetworkError].
     */
    private suspend fun redeemCatching(token: String): Response<PLYReceiptResponse>? {
        return try {
            withContext(networkDispatcher) { apiRepositoryProvider().redeem(token) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            PLYLogger.internalLog(tag("POST /redemptions could not reach the server; mapping to a retriable network error."), level = LogLevel.WARN)
            null
        }
    }

    private suspend fun handleResponse(
        scope: CoroutineScope,
        response: Response<PLYReceiptResponse>,
        token: String,
        activityRef: WeakReference<Activity?>,
        attempt: Int,
    ) {
        if (response.isSuccessful) {
            PLYLogger.internalLog(tag("received HTTP ${response.code()} (success); confirming redemption."))
            onRedemptionConfirmed(scope, response.body(), activityRef)
            return
        }

        // The error body can be read only once. It is parsed a single time and every branch below
        // uses that envelope. A missing or unparseable body leaves code null and falls to the
        // generic error.
        val envelope = PLYApiErrorResponse.parseErrorEnvelope(response.errorBody()?.string())
        PLYLogger.internalLog(tag("received HTTP ${response.code()} (error.code=${envelope.code ?: "none"})."))
        when (envelope.code) {
            "INVALID_REDEMPTION_TOKEN" -> {
                PLYLogger.internalLog(tag("token invalid; showing 'no subscription retrieved' outcome."))
                settle(RedemptionOutcome.Invalid(envelope), intakeActivity = activityRef.get())
            }
            "EXPIRED_REDEMPTION_TOKEN" -> {
                // The email hint is personal data: only its presence is logged.
                PLYLogger.internalLog(tag("token expired; showing 'new link sent' outcome (hintPresent=${envelope.emailHint != null})."))
                settle(RedemptionOutcome.Expired(envelope), intakeActivity = activityRef.get())
            }
            "CANNOT_REGISTER_USER" -> retryOrFail(scope, token, activityRef, attempt, envelope)
            else -> {
                PLYLogger.internalLog(tag("redemption failed (code=${envelope.code ?: "unknown"}, status=${response.code()}); showing generic error."), level = LogLevel.ERROR)
                settle(RedemptionOutcome.GenericError(envelope), intakeActivity = activityRef.get())
            }
        }
    }

    /**
     * Transient user-registration failure: re-POST up to [MAX_REGISTER_ATTEMPTS] attempts total
     * with exponential backoff starting at [REGISTER_RETRY_BASE_DELAY_MS]; exhausted ⇒ generic
     * error with the [RETRY_EXHAUSTED_TERMINAL] telemetry terminal. A retried response is handled
     * by the same rules as the first one, and a retry that cannot reach the server settles as
     * [RedemptionOutcome.NetworkError]. [attempt] is the attempt that just failed.
     */
    private suspend fun retryOrFail(
        scope: CoroutineScope,
        token: String,
        activityRef: WeakReference<Activity?>,
        attempt: Int,
        envelope: PLYErrorEnvelope,
    ) {
        // attempt counts POSTs already made, including the one that just failed. With 3 attempts
        // this branch runs after the third failure.
        if (attempt >= MAX_REGISTER_ATTEMPTS) {
            PLYLogger.internalLog(tag("user registration still failing after $attempt attempts; showing generic error."), level = LogLevel.ERROR)
            settle(
                RedemptionOutcome.GenericError(envelope),
                intakeActivity = activityRef.get(),
                telemetryTerminal = RETRY_EXHAUSTED_TERMINAL,
            )
            return
        }
        // Backoff doubles per failed attempt. Attempt 1 fails and waits 500 ms; attempt 2 fails
        // and waits 1000 ms; attempt 3 failing settles through the exhausted branch above. So at
        // most 1.5 s of backoff is spent across the three POSTs.
        val delayMs = REGISTER_RETRY_BASE_DELAY_MS shl (attempt - 1)
        PLYLogger.internalLog(tag("CANNOT_REGISTER_USER; retrying (attempt ${attempt + 1}/$MAX_REGISTER_ATTEMPTS) after ${delayMs}ms backoff."))
        delay(delayMs)
        val retry = redeemCatching(token)
        if (retry == null) {
            settle(RedemptionOutcome.NetworkError, intakeActivity = activityRef.get())
            return
        }
        // Retries recurse through handleResponse with the attempt count raised. The recursion is
        // bounded by MAX_REGISTER_ATTEMPTS, and any other error code on a retry settles normally.
        handleResponse(scope, retry, token, activityRef, attempt = attempt + 1)
    }

    /**
     * A successful POST: saves the web redemption context (a failure there is logged and the flow
     * goes on without it), then polls the receipt. A response without a receipt id settles as a
     * generic error.
     */
    private suspend fun onRedemptionConfirmed(
        scope: CoroutineScope,
        body: PLYReceiptResponse?,
        activityRef: WeakReference<Activity?>,
    ) {
        val receiptId = body?.receipt?.id
        // A success without a receipt id leaves nothing to poll. The context is not saved in that
        // case.
        if (receiptId == null) {
            PLYLogger.internalLog(tag("redemption succeeded without a receipt id; showing generic error."), level = LogLevel.ERROR)
            settle(RedemptionOutcome.GenericError(), intakeActivity = activityRef.get())
            return
        }

        // A failing context save is not fatal. The poll still runs, with a null context passed to
        // RedemptionPurchaseContext.from.
        val context = try {
            saveWebRedemptionContext(body?.purchaseContext)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            PLYLogger.internalLog(tag("could not save the web redemption context; continuing with the receipt."), throwable, LogLevel.ERROR)
            null
        }

        PLYLogger.internalLog(tag("starting receipt poll (receiptId=$receiptId)."))
        val listener = redemptionPollListener(
            activityRef,
            body?.purchases,
            RedemptionPurchaseContext.from(context),
            rawReplayFlag(body?.purchaseContext),
        )
        // From here the flow is settled by the poll listener callbacks. onTransmitting is the only
        // one that does not settle.
        receiptPoller.poll(receiptId, listener, scope)
    }

    /** The `replay` boolean of the raw purchase context, `false` when absent or not a boolean. */
    private fun rawReplayFlag(rawContext: JsonElement?): Boolean {
        // Only a JSON object with a primitive "replay" member can yield true. An array, a null
        // context or a nested object under "replay" yields false.
        val replay = (rawContext as? JsonObject)?.get("replay") as? JsonPrimitive
        return replay?.booleanOrNull == true
    }

    private fun showProgressDialog(intakeActivity: Activity?) {
        val context = PLYManager.safeContext
        val title = context?.getString(R.string.ply_redemption_loading_title)
        val message = context?.getString(R.string.ply_redemption_loading_body)
        dialogController.show(intakeActivity, title = title.orEmpty(), message = message.orEmpty())
    }

    /**
     * Maps the results of the receipt poll to outcomes: a completed receipt refreshes the
     * entitlements and settles as a success, every other terminal state as a generic error.
     */
    private fun redemptionPollListener(
        activityRef: WeakReference<Activity?>,
        redeemedPurchases: PLYPurchaseResponse?,
        purchaseContext: RedemptionPurchaseContext?,
        replay: Boolean,
    ): ReceiptPollListener = object : ReceiptPollListener {
        override suspend fun onCompleted(
            scope: CoroutineScope,
            receipt: PLYReceipt,
            purchases: PLYPurchaseResponse?,
        ) {
            PLYLogger.internalLog(tag("receipt completed; refreshing entitlements (purchases ${if (purchases != null) "present" else "absent, will refetch"})."))

            // Entitlements are refreshed before settle, so the app sees up-to-date entitlements by
            // the time the event and result are delivered.
            refreshEntitlements(scope, purchases)
            PLYLogger.d(tag("entitlements refreshed."))

            // The purchases returned by the redemption take precedence over the polled ones.
            val redeemedBody = redeemedPurchases
            val properties = RedemptionProperties.from(receipt, redeemedBody ?: purchases, purchaseContext)

            // Only the first subscription of the chosen purchases is reported, or null when there
            // are none.
            val subscription = (redeemedBody ?: purchases)?.toSubscriptionData()?.firstOrNull()
            settle(RedemptionOutcome.Success(properties, subscription, replay), intakeActivity = activityRef.get())
        }

        override suspend fun onFailed(receipt: PLYReceipt) {
            PLYLogger.internalLog(tag("receipt validation failed; showing generic error."), level = LogLevel.ERROR)
            settle(RedemptionOutcome.GenericError(purchaseContext = purchaseContext), intakeActivity = activityRef.get())
        }

        override suspend fun onPending(receipt: PLYReceipt) {
            PLYLogger.internalLog(tag("receipt still pending; treating as an error."), level = LogLevel.ERROR)
            settle(RedemptionOutcome.GenericError(purchaseContext = purchaseContext), intakeActivity = activityRef.get())
        }

        override suspend fun onTimeout() {
            PLYLogger.internalLog(tag("receipt validation timed out; showing generic error."), level = LogLevel.ERROR)
            settle(RedemptionOutcome.GenericError(purchaseContext = purchaseContext), intakeActivity = activityRef.get())
        }

        override suspend fun onAbsent(receipt: PLYReceipt) {
            PLYLogger.internalLog(tag("receipt absent; showing generic error."), level = LogLevel.ERROR)
            settle(RedemptionOutcome.GenericError(purchaseContext = purchaseContext), intakeActivity = activityRef.get())
        }

        // This state does not settle, so the flow stays open. The poller's own timeout or the flow
        // watchdog ends it.
        override suspend fun onTransmitting(receipt: PLYReceipt) {
            PLYLogger.internalLog(tag("receipt transmitting; continuing to poll."))
        }
    }

    /**
     * Delivers the outcome to [notifyListener]; a failing listener is logged and never breaks the
     * flow.
     */
    private fun notifyOutcome(outcome: RedemptionOutcome) {
        try {
            notifyListener(outcome.toResult())
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            PLYLogger.internalLog(tag("could not notify the redemption listener for ${outcome.logLabel}."), throwable, LogLevel.ERROR)
        }
    }

    /**
     * Terminal outcome, applied at most once per flow: ends the telemetry operation, emits the
     * event, dismisses the progress dialog, then either lets the app handle the outcome or
     * presents (or retains) the outcome alert, and finally releases the gate and runs
     * [onSettledListeners].
     */
    private fun settle(outcome: RedemptionOutcome, intakeActivity: Activity?, telemetryTerminal: String = outcome.telemetryTerminal, flowSettled: AtomicBoolean = settled) {
        // Exactly one outcome per flow (the watchdog may race a genuine outcome).
        if (!flowSettled.compareAndSet(false, true)) return

        // End the telemetry operation with the terminal reason.
        endOperation(telemetryTerminal, success = outcome is RedemptionOutcome.Success)

        // The token is read before releaseGate clears it at the end of this settle.
        try {
            emitEvent(outcome, flowToken)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (throwable: Throwable) {
            // A failing event emission must not prevent the rest of the settle.
            PLYLogger.internalLog(tag("could not emit the event for ${outcome.logLabel}."), throwable, LogLevel.ERROR)
        }

        // The dialog is dismissed on the current foreground activity when one is live. This can
        // differ from the activity that showed it if the user navigated away.
        val target = resolveTargetActivity(intakeActivity)
        dialogController.dismiss(target)

        // When the app handles the alert, the result is delivered immediately and no alert is
        // retained. An older retained alert is left as it is.
        if (appHandlesAlert()) {
            notifyOutcome(outcome)
            logSettled(outcome, "skipped (handled by the app)")
            releaseGate()
            return
        }

        // An outcome whose alert could not be shown waits for the next foreground activity. An
        // earlier outcome that is still unacknowledged is reported without an alert first.
        val pendingAlert = PendingAlert(outcome)
        // The superseded outcome is reported while the lock is held. Its alert may still be on
        // screen, but acknowledge drops it because it is no longer the current alert.
        synchronized(lock) {
            val superseded = this.pendingAlert
            if (superseded != null) {
                PLYLogger.internalLog(tag("outcome ${superseded.outcome.logLabel} superseded before its alert was acknowledged; reporting it without one."))
                notifyOutcome(superseded.outcome)
            }
            this.pendingAlert = pendingAlert
        }

        // The host is recorded only when the alert was shown. A null host makes
        // onForegroundActivity present the alert again on the next foreground activity.
        val shown = alertPresenter.present(pendingAlert.outcome.toAlert { acknowledge(pendingAlert) }, target)
        if (shown) pendingAlert.host = WeakReference(target)
        logSettled(outcome, if (shown) "shown" else "retained for the next foreground activity")
        // The gate is released even while the alert waits for acknowledgment. A new redemption can
        // start before the previous outcome is acknowledged.
        releaseGate()
    }

    private fun abandonOperation() {
        activeOperation.getAndSet(null)?.let { active ->
            active.controller.operationAbandon(active.handle)
        }
    }

    private fun endOperation(terminal: String, success: Boolean) {
        // Taken atomically so that the operation is ended at most once.
        val active = activeOperation.getAndSet(null) ?: return
        active.controller.operationEnd(
            handle = active.handle,
            success = success,
            errorDescription = if (success) null else "redemption $terminal",
            attributes = listOf(
                TERMINAL_ATTRIBUTE to terminal,
                TRIGGER_ATTRIBUTE to active.trigger.wireValue,
            ),
        )
    }

    private fun releaseGate() {
        val releasedFlowId = flowId
        synchronized(lock) {
            // When settle runs from the watchdog, this cancels the watchdog's own coroutine.
            // settle does not suspend, so the rest of it still completes.
            watchdogJob?.cancel()
            watchdogJob = null
            flowJob = null
            // State hygiene: a settled flow must not leave a stashed token behind for a later
            // flush to resurrect.
            pendingRedemption = null
        }
        // The gate is cleared after the job state is reset under the lock, so a new intake never
        // sees the previous flow's jobs.
        gateHeld.set(false)
        PLYLogger.internalLog(tag("gate OFF; draining ${onSettledListeners.size} settle listener(s)."))
        onSettledListeners.forEach { listener ->
            try {
                // Listeners run after the gate is released, so a listener may start a new
                // redemption from here.
                listener.invoke()
            } catch (throwable: Throwable) {
                // The gate is already released here, so a failing settle listener must never
                // propagate a throw out to the settle() caller.
                PLYLogger.internalLog(tag("settle listener failed."), throwable, LogLevel.ERROR)
            }
        }
        // The correlation id is cleared last, so listener failures are still logged with this
        // flow's tag. If a listener started a new flow, that flow's id and token are kept.
        if (flowId == releasedFlowId) {
            flowId = null
            flowToken = null
        }
    }

    private fun logSettled(outcome: RedemptionOutcome, alert: String) {
        // `i` for Success, `e` for every other outcome — the alert does not change the level.
        val message = tag("settled: ${outcome.logLabel}; outcome alert $alert.")
        if (outcome is RedemptionOutcome.Success) PLYLogger.i(message) else PLYLogger.e(message)
    }

    /** The latest foreground activity when it is live, else the activity that started the flow. */
    private fun resolveTargetActivity(fallback: Activity?): Activity? {
        val current = foregroundActivityRef?.get()
        // A null or no longer live foreground activity falls back to the intake activity, which
        // itself may be null.
        if (current.isLive()) return current
        return fallback
    }

    /** The latest foreground activity seen while a flow or a retained alert is active. */
    @Volatile
    private var foregroundActivityRef: WeakReference<Activity?>? = null

    /** Builds the outcome alert of [alert], acknowledging it when the user answers. */
    private fun alertFor(alert: PendingAlert): PLYAlertMessage =
        alert.outcome.toAlert { acknowledge(alert) }

    /** Called when the user acknowledges an outcome alert; only the current alert reports its outcome. */
    private fun acknowledge(pending: PendingAlert) {
        synchronized(lock) {
            // Identity comparison: only the exact PendingAlert instance stored by the latest
            // settle can report its outcome.
            if (pendingAlert !== pending) {
                // A superseded outcome's late acknowledgment must never resolve a newer flow: the
                // superseding settle already reported this outcome.
                PLYLogger.internalLog(tag("a stale outcome alert was acknowledged; dropping ${pending.outcome.logLabel}."))
                return
            }
            pendingAlert = null
        }
        // The outcome is delivered outside the lock so listener code cannot block other settles or
        // acknowledgments.
        notifyOutcome(pending.outcome)
    }

    /** An outcome alert awaiting acknowledgment, with the activity currently hosting it. */
    private class PendingAlert(val outcome: RedemptionOutcome) {
        @Volatile
        var host: WeakReference<Activity?>? = null
    }

    // Public surface

    /**
     * Foreground activity signal. Keeps the latest foreground activity while a flow or a retained
     * alert is active, presents a retained outcome alert that has no live host, and dismisses the
     * loading dialog when no flow is in progress.
     */
    internal fun onForegroundActivity(activity: Activity?) {
        // The foreground activity is recorded only while something may need to be shown on it. It
        // is held weakly, so a recorded activity is not kept alive.
        if (activity != null && (gateHeld.get() || pendingAlert != null)) {
            foregroundActivityRef = WeakReference(activity)
        }
        val retained = pendingAlert
        // A retained alert is presented again only when it has no host, or when its host is gone
        // or no longer live. An alert still on a live activity is not duplicated.
        if (retained != null && !retained.host?.get().isLive()) {
            val target = resolveTargetActivity(activity)
            if (alertPresenter.present(alertFor(retained), target)) {
                PLYLogger.internalLog(tag("unacknowledged outcome surfaced on a foreground activity: ${retained.outcome.logLabel}."))
                retained.host = WeakReference(target)
            }
        }
        // This dismisses a loading dialog left on an activity after its flow settled elsewhere.
        if (!isInProgress()) {
            dialogController.dismiss(activity)
        }
    }

    /** `true` while a redemption flow (or a pending redeem) holds the single-flight gate. */
    fun isInProgress(): Boolean = gateHeld.get()

    /**
     * Drops a redemption parked behind the SDK configuration, settling it as a
     * [RedemptionOutcome.GenericError] and releasing the gate. Does nothing when no redemption is
     * pending.
     */
    fun abandonPendingRedemption() {
        // The gate taken at intake is released through settle, which also ends the telemetry
        // operation and emits the error event.
        val pending = synchronized(lock) {
            val current = pendingRedemption
            pendingRedemption = null
            current
        } ?: return
        PLYLogger.internalLog(tag("configuration failed; abandoning the pending redemption."), level = LogLevel.WARN)
        settle(RedemptionOutcome.GenericError(), intakeActivity = pending.activityRef.get())
    }

    /** Register a listener fired each time a flow settles and the gate is released. */
    fun addOnSettledListener(listener: () -> Unit) {
        onSettledListeners.add(listener)
    }

    /**
     * Tears the redemption flow down when the SDK closes: cancels the jobs, drops the pending
     * redemption and the retained alert, abandons the telemetry operation and releases the gate.
     */
    fun close() {
        synchronized(lock) {
            // Marked settled first, so that the cancelled flow's safety net reports no outcome.
            settled.set(true)
            watchdogJob?.cancel()
            watchdogJob = null
            flowJob?.cancel()
            flowJob = null
            pendingRedemption = null
            pendingAlert = null
        }
        // The retained alert is dropped without its outcome being reported to the listener.
        gateHeld.set(false)
        abandonOperation()
        PLYLogger.internalLog(tag("SDK closing; redemption flow torn down and gate released."))
        flowId = null
        flowToken = null
    }

    /** Correlation-tag prefix for the logs of the flow holding the gate (e.g. `[Redemption 1a2b3c4d]`). */
    private fun tag(message: String): String =
        flowId?.let { "[Redemption $it] $message" } ?: "[Redemption] $message"

    /**
     * A redemption not yet started because the SDK is still configuring. A weak activity
     * reference, so that the pending redemption does not pin the intake activity.
     */
    private class PendingRedemption(val token: String, val activityRef: WeakReference<Activity?>)

    /** Open telemetry operation of the flow holding the gate; ended by [endOperation], abandoned by [close]. */
    private class ActiveOperation(
        val controller: TelemetryController,
        val handle: OperationHandle,
        val trigger: RedemptionTrigger,
    )

    companion object {
        /** POST attempts for `CANNOT_REGISTER_USER` before showing a generic error. */
        private const val MAX_REGISTER_ATTEMPTS = 3

        /** Delay before the first `CANNOT_REGISTER_USER` retry; doubles on each subsequent attempt. */
        private const val REGISTER_RETRY_BASE_DELAY_MS = 500L

        /** Default ceiling of one flow. */
        private const val WATCHDOG_TIMEOUT_MS = 90_000L

        /** Telemetry operation name, its attributes and the retry-exhausted terminal. */
        private const val REDEMPTION_OPERATION = "fenteno.redemption"
        private const val TERMINAL_ATTRIBUTE = "fenteno.redemption.terminal"
        private const val TRIGGER_ATTRIBUTE = "fenteno.redemption.trigger"
        private const val RETRY_EXHAUSTED_TERMINAL = "retry_exhausted"
    }
}
