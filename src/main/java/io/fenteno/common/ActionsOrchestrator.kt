/*
 * Routes actions raised by presentations, such as purchase, restore, navigation, closing, flow
 * steps and tracking, through one queue that a single coroutine on the main dispatcher drains in
 * order. Each queued Job first goes to the registered interceptor unless it opts out. Only a
 * NOT_HANDLED verdict runs the library's own handler through execute. Handlers for purchase,
 * restore and web checkout return a Deferred signal, and the queue waits for that signal before it
 * takes the next job, so a nested paywall's action cannot overlap an unfinished one. Callers
 * either post and move on, or enqueue and suspend until their job's completion resolves.
 */
package io.fenteno.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYInterceptorInfo
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.Fenteno
import io.fenteno.ext.State
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.managers.presentation.fetchAsyncPresentationInternal
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.telemetry.OperationHandle
import io.fenteno.telemetry.TelemetryController
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties
import io.fenteno.views.presentation.models.PLYTransition

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlin.coroutines.coroutineContext

/**
 * Maps a [PLYPresentationAction] variant to a camelCase string for telemetry.
 */
internal fun PLYPresentationAction.telemetryActionType(): String = when (this) {
    is PLYPresentationAction.Close -> "close"
    is PLYPresentationAction.CloseAll -> "closeAll"
    // Login, Restore and PromoCode are matched by equality rather than by type, because they are
    // single instances with no payload.
    PLYPresentationAction.Login -> "login"
    is PLYPresentationAction.Navigate -> "navigate"
    is PLYPresentationAction.Purchase -> "purchase"
    PLYPresentationAction.Restore -> "restore"
    is PLYPresentationAction.OpenPresentation -> "openPresentation"
    is PLYPresentationAction.OpenPlacement -> "openPlacement"
    PLYPresentationAction.PromoCode -> "promoCode"
    is PLYPresentationAction.WebCheckout -> "webCheckout"
    is PLYPresentationAction.OpenFlowStep -> "openFlowStep"
    is PLYPresentationAction.TrackEvent -> "trackEvent"
}

/**
 * Maps a [PLYInterceptResult] to a lowercase string for telemetry.
 */
internal fun PLYInterceptResult.telemetryResultName(): String = when (this) {
    PLYInterceptResult.SUCCESS -> "success"
    PLYInterceptResult.FAILED -> "failed"
    // The result names are lowercase with underscores, unlike the camelCase action names above.
    PLYInterceptResult.NOT_HANDLED -> "not_handled"
}

/**
 * Central gateway for presentation-driven actions (purchase, restore, navigate, close, etc.).
 *
 * This singleton owns every rule that needs to apply to an action:
 * - **Interceptor confirmation** — ask the user's interceptor before executing, unless
 *   the action is marked `isInterceptable: false`. If the handler crashes, report a
 *   failed action (handled at the point of use).
 * - **Sequential processing** — drain in-flight actions one at a time. A presentation
 *   action from a nested paywall must not immediately interrupt a previous one.
 * - **Transaction capability gating** — some running modes can't validate
 *   transactions; dispatches that would need to do so are dismissed rather than
 *   executed.
 *
 * Two entry points:
 * - [post] — fire-and-forget. Still honours interceptor + queue.
 * - [enqueue] — suspending producer for callers that want deterministic sequential
 *   semantics and a completion signal.
 */
internal object ActionsOrchestrator {

    /** Diagnostic deadline (paywall-action contract) — warn if the interceptor hasn't resumed in 10s. */
    private const val INTERCEPTOR_WATCHDOG_MILLIS = 10_000L
    /**
     * Operation name passed to operationStart for each interceptor call that runInterceptor times.
     */
    private const val INTERCEPT_OPERATION = "fenteno.action.intercept"

    /**
     * One queued unit of work. The consumer loop in init resolves completion once process returns
     * or throws, and enqueue awaits it.
     */
    data class Job(
        val action: PLYPresentationAction,
        val properties: PresentationProperties?,
        val skipInterceptor: Boolean = false,
        val completion: CompletableDeferred<Unit> = CompletableDeferred(),
    )

    /**
     * Unlimited capacity means send in enqueue and trySend in post never wait for space.
     */
    val actionQueue: Channel<Job> = Channel(capacity = Channel.UNLIMITED)

    /**
     * The first access to this object starts a single consumer, so at most one job is processed at
     * a time, in the order it was sent.
     */
    init {
        /**
         * Main.immediate runs the loop on the main thread, and process suspends for the whole job,
         * including any Deferred signal.
         */
        fentenoScope.launch(Dispatchers.Main.immediate) {
            for (job in actionQueue) {
                try {
                    process(job)
                    // This is reached only after process has awaited any Deferred signal, so an
                    // enqueue caller resumes after the action has fully finished.
                    job.completion.complete(Unit)
                } catch (e: CancellationException) {
                    // Cancelling the completion wakes an enqueue caller with cancellation.
                    // Rethrowing keeps coroutine cancellation cooperative and ends this loop.
                    job.completion.cancel()
                    throw e
                } catch (t: Throwable) {
                    // Any other failure, for example the ActionFailedException from an interceptor
                    // FAILED verdict or from a failed ExecutableAction signal, is rethrown from
                    // enqueue's await, and the loop moves on to the next job.
                    job.completion.completeExceptionally(t)
                }
            }
        }
    }

    /** Preserves sequential-processing + `skipInterceptor`. Suspends until execution completes. */
    internal suspend fun enqueue(
        action: PLYPresentationAction,
        properties: PresentationProperties?,
        skipInterceptor: Boolean = false,
    ) {
        // Jobs built here can set skipInterceptor, unlike those from post.
        val job = Job(action, properties, skipInterceptor)
        actionQueue.send(job)
        job.completion.await()
    }

    /**
     * Returns Immediate when the handler's work is done or only launched, and Deferred for
     * purchase, restore and a supported web checkout, whose signal is resolved elsewhere through
     * ExecutableAction.complete or fail.
     */
    suspend fun execute(action: PLYPresentationAction, properties: PresentationProperties?): ActionCompletion = withContext(
        Dispatchers.Main) {
        when (action) {
            is PLYPresentationAction.Purchase -> purchase(action.plan, action.offer, properties)
            is PLYPresentationAction.Restore -> restore(properties)
            is PLYPresentationAction.Navigate -> { navigate(action.title, action.url); ActionCompletion.Immediate }
            is PLYPresentationAction.OpenPresentation -> { openPresentation(action.presentationId, action.flowTransition, properties); ActionCompletion.Immediate }
            is PLYPresentationAction.OpenPlacement -> { openPlacement(action.placementId, action.flowTransition, properties); ActionCompletion.Immediate }
            is PLYPresentationAction.PromoCode -> { openPromoCode(); ActionCompletion.Immediate }
            is PLYPresentationAction.WebCheckout ->
                openWebCheckout(action.url, action.clientReferenceId, action.queryParameterKey, action.webCheckoutProvider)
            is PLYPresentationAction.Close -> {
                // The close reason is recorded as the outcome only when a presentation is current,
                // but selfClose runs either way.
                val current = PLYPresentationViewController.current
                if (current != null) {
                    PLYPresentationViewController.updateOutcome(
                        PLYPresentationOutcome(closeReason = action.closeReason)
                    )
                }
                PLYPresentationViewController.selfClose(false, action.closeReason)
                ActionCompletion.Immediate
            }
            is PLYPresentationAction.CloseAll -> {
                val current = PLYPresentationViewController.current
                if (current != null) {
                    PLYPresentationViewController.updateOutcome(
                        PLYPresentationOutcome(closeReason = action.closeReason)
                    )
                }
                // The same steps as Close, except that the first selfClose flag is true.
                PLYPresentationViewController.selfClose(true, action.closeReason)
                ActionCompletion.Immediate
            }
            is PLYPresentationAction.Login -> { login(); ActionCompletion.Immediate }
            is PLYPresentationAction.OpenFlowStep -> {
                openNextFlowStep(action.flowActionId, action.isConditionalFlowAction, action.flowTransition)
                ActionCompletion.Immediate
            }
            is PLYPresentationAction.TrackEvent -> {
                // Custom events from this action carry no properties, only the public form of the
                // current presentation when there is one.
                PLYEventManager.newEvent(PLYEvent.Custom(eventName = action.eventName, properties = emptyMap(), presentation = properties?.presentation?.toPublic()))
                ActionCompletion.Immediate
            }
        }
    }

    /** Post an action for asynchronous processing. Drained in-order by the processor coroutine after the interceptor's verdict. Caller does **not** suspend. */
    internal fun post(action: PLYPresentationAction, properties: PresentationProperties?) {
        // Fire-and-forget: the Job's completion is never awaited, so failures end in the consumer
        // loop and the interceptor is never skipped.
        actionQueue.trySend(Job(action, properties))
    }

    /**
     * The interceptor verdict picks exactly one branch. For example, if the interceptor returns
     * SUCCESS for a Purchase in Observer mode, progress is hidden, a PURCHASED outcome is
     * recorded, and then synchronize runs.
     */
    @Throws(ActionFailedException::class)
    suspend fun process(job: Job) {
        // Fire the interceptor (unless opted out); delegate execution to the shared [execute] body.
        // SUCCESS/FAILED end here; only NOT_HANDLED runs the action.
        val result = if (job.skipInterceptor) PLYInterceptResult.NOT_HANDLED
        else runInterceptor(job.action, job.properties)

        when (result) {
            PLYInterceptResult.SUCCESS -> {
                // Consumer marked the action handled — don't fire the library's purchase/restore.
                // Fenteno.synchronize() will still fire below for observer-mode validation.
                PLYPresentationViewController.hideProgress()
                // Only Purchase and Restore change the outcome. Other handled actions leave it as
                // it is.
                recordHandledPurchaseOutcome(job.action)
                // The app logged its user in: the screen is refreshed for that user.
                if (job.action == PLYPresentationAction.Login) login()
            }
            PLYInterceptResult.FAILED -> {
                PLYPresentationViewController.hideProgress()
                // The consumer loop catches this and completes the job exceptionally.
                throw ActionFailedException("Action ${job.action.value} failed in interceptor")
            }
            PLYInterceptResult.NOT_HANDLED -> {
                val completion = execute(job.action, job.properties)
                // If the signal completes exceptionally, for example through
                // ExecutableAction.fail, await throws ActionFailedException out of process.
                if (completion is ActionCompletion.Deferred) completion.signal.await()
            }
        }

        // Observer mode: purchase/restore SUCCESS → sync entitlements through our servers.
        if (result == PLYInterceptResult.SUCCESS &&
            Fenteno.getRunningMode() == PLYRunningMode.Observer &&
            (job.action is PLYPresentationAction.Purchase || job.action is PLYPresentationAction.Restore)
        ) {
            // Runs only when the app handled a purchase or restore itself, so the library's own
            // flow never triggers this sync.
            Fenteno.synchronize()
        }
    }

    /**
     * Returns NOT_HANDLED without timing anything when the action is not interceptable or no
     * interceptor is registered for it. A thrown non-cancellation exception is logged and turned
     * into FAILED.
     */
    suspend fun runInterceptor(
        action: PLYPresentationAction,
        properties: PresentationProperties?,
    ): PLYInterceptResult {
        if (!action.isInterceptable) return PLYInterceptResult.NOT_HANDLED

        val interceptor = PLYPresentationViewController.getInterceptor(action) ?: return PLYInterceptResult.NOT_HANDLED

        val activity = PLYPresentationViewController.currentActivity
        val contentId = PLYStoreManager.contentId
        // The interceptor receives the current activity, which may be null, the store content id
        // and the public presentation.
        val info = PLYInterceptorInfo(activity, contentId, properties?.presentation?.toPublic())

        val actionType = action.telemetryActionType()
        val telemetry = PLYManager.telemetryController
        // The handle is nullable, and it is passed unchanged to operationEnd or operationAbandon.
        val handle = telemetry.operationStart(INTERCEPT_OPERATION)

        // Warn if the interceptor hasn't resumed after 10s so that a never-resuming
        // handler is diagnosable.
        val watchdog = CoroutineScope(coroutineContext).launch {
            delay(INTERCEPTOR_WATCHDOG_MILLIS)
            PLYLogger.w(
                "[Actions] Interceptor for action $actionType has not resumed after 10s — the paywall action is still pending (reason=interceptor_pending).",
            )
        }
        // Set once the operation is being ended, so it is only abandoned when it was never ended
        var operationEnded = false
        return try {
            val result = interceptor(info, action)
            operationEnded = true
            endInterceptOperation(telemetry, handle, actionType, result)
            result
        } catch (e: CancellationException) {
            // Cancellation skips operationEnd, so the finally block abandons the operation
            // instead.
            throw e
        } catch (e: Exception) {
            PLYLogger.e("Interceptor for ${action.value} threw exception", e)
            operationEnded = true
            endInterceptOperation(telemetry, handle, actionType, PLYInterceptResult.FAILED)
            PLYInterceptResult.FAILED
        } finally {
            watchdog.cancel()
            // The watchdog is always cancelled so that a quick verdict never produces the 10s
            // warning.
            if (!operationEnded) telemetry.operationAbandon(handle)
        }
    }

    // End the intercept operation with a success flag, the raw result token, and the
    // bucketed action_type.
    private fun endInterceptOperation(
        telemetry: TelemetryController,
        handle: OperationHandle?,
        actionType: String,
        result: PLYInterceptResult,
    ) {
        // NOT_HANDLED counts as success, because only FAILED marks the operation as an error.
        val isSuccess = result != PLYInterceptResult.FAILED
        telemetry.operationEnd(
            handle,
            success = isSuccess,
            errorDescription = if (isSuccess) null else "interceptor failed for $actionType",
            attributes = listOf(
                "fenteno.action.type" to actionType,
                "fenteno.action.intercept.result" to result.telemetryResultName(),
            ),
            metricAttributes = listOf("action" to actionType),
        )
    }

    // --- Per-action handlers ---

    fun login() {
        // The refresh is refused while the user is still anonymous, and only an error is logged.
        if (Fenteno.isAnonymous()) {
            PLYLogger.e("Your loginTappedHandler returned that you loggedIn your user but Fenteno is still in anonymous mode. Make sure you called `Fenteno.userLogin()` before calling back the handler.")
            return
        }
        PLYPresentationViewController.refreshScreen()
    }

    fun navigate(title: String?, url: Uri) {
        // The current activity is preferred, with the application context as the fallback.
        val context = PLYPresentationViewController.currentActivity ?: PLYManager.requireContext()
        when {
            // PDF urls
            url.toString().contains("pdf", ignoreCase = true) -> {
                context.openPDFUrl(url = url.toString())
            }
            // HTTP(S) urls go through openWebView
            url.toString().startsWith("http") -> {
                openWebView(
                    context,
                    title = title,
                    url = url.toString(),
                )
            }
            // Other urls can be opened directly
            else -> {
                launchIntent(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())),
                    errorInfo = url.toString(),
                )
            }
        }
    }

    fun openNextFlowStep(
        actionId: String,
        isConditional: Boolean,
        transition: PLYTransition?,
    ) {
        PLYPresentationViewController.onNextFlowStepRequested(
            actionId = actionId,
            isConditional = isConditional,
            transition = transition,
        )
    }

    /**
     * The event and notification happen at once, and the fetch runs in a separate coroutine, so
     * execute returns Immediate and the queue continues before the new presentation appears.
     */
    fun openPlacement(
        id: String,
        transition: PLYTransition? = null,
        properties: PresentationProperties?,
    ) {
        PLYEventManager.newEvent(PLYEvent.PlacementOpened(id))
        PLYPresentationViewController.notifyOpenPlacement()
        fentenoScope.launch {
            val request = PLYPresentationRequest(
                placementId = id,
                backgroundColor = properties?.presentation?.backgroundColor(),
                progressColor = properties?.presentation?.closeButtonColor(),
                previousPresentation = properties?.presentation?.toPublic(),
                displayModeOverride = transition?.type?.value,
            )
            try {
                val presentation = Fenteno.fetchAsyncPresentationInternal(request)
                // The state is reset before display on success and also on failure, so the current
                // screen does not stay waiting.
                PLYPresentationViewController.resetToNormalState(properties)
                val activity = PLYPresentationViewController.currentActivity
                presentation.display(activity ?: PLYManager.requireContext(), transition)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                PLYPresentationViewController.resetToNormalState(properties)
                PLYLogger.e("Error fetching presentation for openPlacement action", t)
            }
        }
    }

    /**
     * Same launch pattern as openPlacement, but without a display-mode override and without a
     * state reset.
     */
    fun openPresentation(
        id: String,
        transition: PLYTransition?,
        properties: PresentationProperties?,
    ) {
        PLYEventManager.newEvent(PLYEvent.PresentationOpened(id))
        PLYPresentationViewController.notifyOpenPresentation()
        fentenoScope.launch {
            try {
                val presentation = Fenteno.fetchAsyncPresentationInternal(
                    PLYPresentationRequest(
                        presentationId = id,
                        backgroundColor = properties?.presentation?.backgroundColor(),
                        progressColor = properties?.presentation?.closeButtonColor(),
                        previousPresentation = properties?.presentation?.toPublic(),
                    )
                )
                val activity = PLYPresentationViewController.currentActivity
                presentation.display(activity ?: PLYManager.requireContext(), transition)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                PLYLogger.e("Error displaying presentation ${id}", t)
            }
        }
    }

    fun openPromoCode() {
        // Opens the store's promo code URL. Failures to launch are logged by launchIntent.
        launchIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(PLYStoreManager.promoCodeUrl)),
            errorInfo = "store for promo code",
        )
    }

    fun openWebCheckout(
        url: Uri,
        clientReferenceId: String,
        queryParameterKey: String,
        provider: PLYWebCheckoutProvider,
    ): ActionCompletion {
        // An unsupported provider logs an error and finishes immediately, with no state change and
        // no polling.
        if (!provider.isSupported()) {
            PLYLogger.log("Web checkout provider is not Stripe, cannot proceed with web checkout action", logLevel = LogLevel.ERROR)
            return ActionCompletion.Immediate
        }

        // The client reference id is added as a query parameter, and the original URL is used if
        // toUri returns null.
        val urlWithClientReferenceId = url.toString().toUri("client_reference_id" to clientReferenceId) ?: url

        // The state change and the polling start happen before the controller gets the action.
        PLYStoreManager.updateState(State.WebCheckoutStarted(provider.value, clientReferenceId, urlWithClientReferenceId.toString()))
        PLYManager.webCheckoutManager.startPolling()

        val action = ExecutableAction(
            action = PLYPresentationAction.WebCheckout(url, clientReferenceId, queryParameterKey, provider)
        )
        PLYPresentationViewController.onWebCheckout(action)
        // The queue waits on this signal until something calls complete or fail on the
        // ExecutableAction.
        return ActionCompletion.Deferred(action.completion)
    }

    fun openWebView(
        context: Context,
        title: String?,
        url: String,
    ) {
        try {
            if (!url.startsWith("https://play.google.com")) {
                if (context.isTV()) {
                    launchIntent(
                        PLYTVLinkActivity.newIntent(
                            context = context,
                            url = url,
                            title = title ?: Uri.parse(url).host.orEmpty(),
                        ),
                        errorInfo = url,
                    )
                } else {
                    launchIntent(
                        PLYWebViewActivity.newIntent(
                            context,
                            url,
                            title = title ?: Uri.parse(url).host.orEmpty()
                        ),
                        errorInfo = url,
                    )
                }
            } else {
                try {
                    launchIntent(
                        Intent(Intent.ACTION_VIEW).apply {
                            data = Uri.parse(url)
                        }
                    )
                } catch (webViewException: ActivityNotFoundException) {
                    PLYLogger.e("No activity found to handle url: $url", webViewException)
                    launchIntent(
                        PLYWebViewActivity.newIntent(
                            context,
                            url,
                            title = title ?: Uri.parse(url).host.orEmpty(),
                        ),
                        errorInfo = url,
                    )
                }
            }
        } catch (activityNotFoundException: ActivityNotFoundException) {
            PLYLogger.e("Unable to display $url", activityNotFoundException)
        }
    }

    /**
     * Errors of any kind are logged with errorInfo rather than thrown.
     */
    fun launchIntent(
        intent: Intent,
        errorInfo: String? = null,
    ) {
        try {
            PLYPresentationViewController.currentActivity?.let { activity ->
                activity.startActivity(intent)
            } ?: run {
                val context = PLYManager.requireContext()
                // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK,
                // and this assignment replaces any flags already set on the intent.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }
        } catch (t: Throwable) {
            PLYLogger.e("Unable to open $errorInfo", t)
        }
    }

    fun purchase(
        plan: PLYPlan,
        offer: PLYPromoOffer?,
        properties: PresentationProperties?,
    ): ActionCompletion {
        // This branch is reached only when no interceptor handled the purchase.
        if (!Fenteno.getRunningMode().checkCanValidateTransaction()) {
            // Can't validate the transaction internally and no interceptor handled it.
            // Reset state so the UI recovers.
            PLYLogger.e("You are currently in ${Fenteno.getRunningMode().name} mode that doesn't handle transactions and you don't listen to purchase action using the purchase interceptor.\n" +
                "You should do one of the following:\n" +
                "- use the interceptor and handle the purchase actions\n" +
                "- set Fenteno to handle transactions by using .runningMode(PLYRunningMode.Full) in Fenteno.Builder")
            PLYPresentationViewController.resetToNormalState(properties)
            return ActionCompletion.Immediate
        }
        val action = ExecutableAction(PLYPresentationAction.Purchase(plan))
        PLYPresentationViewController.purchase(plan, offer, action)
        // The queue waits until the controller completes or fails this action.
        return ActionCompletion.Deferred(action.completion)
    }

    /**
     * Returns without change when no presentation is current.
     */
    fun recordHandledPurchaseOutcome(action: PLYPresentationAction) {
        val current = PLYPresentationViewController.current ?: return
        when (action) {
            is PLYPresentationAction.Purchase -> {
                PLYPresentationViewController.updateOutcome(
                    PLYPresentationOutcome(purchaseResult = PLYPurchaseResult.PURCHASED, plan = action.plan)
                )
            }
            PLYPresentationAction.Restore -> {
                // A restore replaces any earlier outcome instead of merging into it.
                PLYPresentationViewController.clearOutcome()
                PLYPresentationViewController.updateOutcome(PLYPresentationOutcome(purchaseResult = PLYPurchaseResult.RESTORED))
            }
            else -> Unit
        }
    }

    fun restore(properties: PresentationProperties?): ActionCompletion {
        // The same gating as purchase, but no error is logged.
        if (!Fenteno.getRunningMode().checkCanValidateTransaction()) {
            PLYPresentationViewController.resetToNormalState(properties)
            return ActionCompletion.Immediate
        }
        val action = ExecutableAction(PLYPresentationAction.Restore)
        PLYPresentationViewController.restore(action)
        return ActionCompletion.Deferred(action.completion)
    }
}
