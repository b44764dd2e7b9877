package io.fenteno.views.presentation

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import io.fenteno.common.ActionsOrchestrator
import io.fenteno.common.ExecutableAction
import io.fenteno.common.displayDialog
import io.fenteno.common.fentenoScope
import io.fenteno.common.toUri
import io.fenteno.ext.ActionType
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYInterceptorInfo
import io.fenteno.ext.State
import io.fenteno.ext.presentation.PLYCloseReason
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.internal.presentation.models.CloseSource
import io.fenteno.internal.presentation.models.Component
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.SelectType
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.web_checkout.PLYWebCheckoutDialogFragment
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * Links the displayed presentation view with the flow that hosts it: the flow listener, the view
 * shown last, how the presentation is being closed, and the outcome gathered until it closes.
 */
internal object PLYPresentationViewController {

    /**
     * Set by the flow hosting the presentation; while it is set, selfClose goes through it and the
     * view's close request and close handler are not called.
     */
    @Volatile
    private var listener: PLYFlowListener? = null

    /**
     * Held weakly so that this object does not keep a removed presentation view alive.
     */
    @Volatile
    private var currentView: WeakReference<PLYPresentationView>? = null

    /** Handler of the outcome when neither the presentation nor the caller gave one. */
    @Volatile
    var defaultCallbackDismissHandler: ((PLYPresentationOutcome) -> Unit)? = null

    /** How the presentation shown is being closed; SYSTEM until an action closes it. */
    @Volatile
    var closeSource: CloseSource = CloseSource.SYSTEM
        private set

    /** The outcome gathered while the presentation is shown (close reason, purchase, plan). */
    @Volatile
    var outcome: PLYPresentationOutcome = PLYPresentationOutcome()
        private set

    fun setFlowListener(flowListener: PLYFlowListener?) {
        listener = flowListener
    }

    fun getFlowListener(): PLYFlowListener? = listener

    fun setCloseSource(source: CloseSource) {
        closeSource = source
    }

    /** The presentation view shown last, while it is still attached to a window. */
    val current: PLYPresentationView?
        get() = currentView?.get()?.takeIf { it.isAttachedToWindow }

    /** The activity holding the current presentation view. */
    val currentActivity: Activity?
        get() = current?.context?.findActivity()

    /**
     * Replaces the view shown last; null forgets it.
     */
    internal fun setCurrent(view: PLYPresentationView?) {
        currentView = view?.let { WeakReference(it) }
    }

    /** Only clears the current view when it is still [view]. */
    internal fun clearCurrent(view: PLYPresentationView) {
        // A view torn down after a newer one became current must not clear the newer one, so
        // identity is checked first.
        if (currentView?.get() === view) currentView = null
    }

    /**
     * Merges [update] into the outcome: each field it sets replaces the one kept, the others stay.
     */
    @Synchronized
    fun updateOutcome(update: PLYPresentationOutcome) {
        // A null field in update keeps the value already gathered, so a later partial update never
        // erases an earlier close reason, plan or error.
        outcome = PLYPresentationOutcome(
            presentation = update.presentation ?: outcome.presentation,
            purchaseResult = update.purchaseResult ?: outcome.purchaseResult,
            plan = update.plan ?: outcome.plan,
            closeReason = update.closeReason ?: outcome.closeReason,
            error = update.error ?: outcome.error,
        )
    }

    /**
     * Resets for the next presentation, under the same lock as updateOutcome, so a merge cannot
     * interleave with the reset.
     */
    @Synchronized
    fun clearOutcome() {
        outcome = PLYPresentationOutcome()
        closeSource = CloseSource.SYSTEM
    }

    /**
     * Closes the presentation shown, or with [closeAll] the whole flow. In a flow the flow listener
     * closes it; a presentation embedded as a view tells the app through its close request and
     * hands the outcome to the close handler it was built with.
     */
    fun selfClose(closeAll: Boolean, closeReason: PLYCloseReason) {
        // Recorded before the switch to the main thread, so closeSource already names the SDK when
        // the close runs.
        setCloseSource(CloseSource.SDK(closeAll, closeReason))
        runOnMain {
            val flowListener = listener
            // With a flow listener only the flow is told; the outcome callback is not sent from
            // here.
            if (flowListener != null) {
                flowListener.onCloseRequested(closeAll)
                return@runOnMain
            }
            val view = current
            // With no view attached, both calls see null: no close request runs and the callback
            // gets a null presentation.
            view?.request?.onCloseRequested?.invoke()
            PLYPresentationManager.sendResultCallback(
                PLYPresentationManager.closeCallbackHandler,
                view?.loadedPresentation
            )
        }
    }

    /** Runs [block] now on the main thread, or posts it there from another thread. */
    private fun runOnMain(block: () -> Unit) {
        // Off the main thread the block only runs later, after this call has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }

    /** Selects the plan [planVendorId] in the presentation shown and redraws it. */
    fun applySelectedForPlan(component: Component?, planVendorId: String?) {
        val view = current ?: return
        // The selection is written on the calling thread; only the redraw goes to the main thread.
        view.properties?.selectedPlanId = planVendorId
        runOnMain { view.refresh() }
    }

    /** Selects the presentation [presentationVendorId] (of a select_presentation choice) and redraws. */
    fun applySelectedForPresentation(component: Component?, presentationVendorId: String?) {
        val view = current ?: return
        view.properties?.selectedPresentationId = presentationVendorId
        runOnMain { view.refresh() }
    }

    /**
     * Applies a choice of [options] to the select [selectId]: a radio or unique select takes them
     * as its selection; a multiple select toggles each of them, within its maximum.
     */
    fun applySelectedForOptions(selectId: String, options: List<String>?, properties: PresentationProperties?) {
        // Properties passed in take precedence over those of the current view; with neither,
        // nothing changes.
        val state = properties ?: current?.properties ?: return
        val chosen = options.orEmpty()
        val select = state.presentation.selects?.firstOrNull { it.id == selectId }
        // A multiple select toggles each option. An option already chosen is removed; a new one is
        // added only while fewer than maxSelectable are chosen. Example: with [a] chosen and max
        // 2, choosing [a, b] gives [b].
        state.selectedOptions[selectId] = if (select?.type == SelectType.MULTIPLE) {
            val selected = state.selectedOptions[selectId].orEmpty().toMutableList()
            chosen.forEach { option ->
                if (!selected.remove(option) && (select.maxSelectable == null || selected.size < select.maxSelectable)) {
                    selected.add(option)
                }
            }
            selected
        } else {
            // Any other type, or a select id not found, takes the chosen list as it is; null
            // options give an empty selection.
            chosen
        }
        // Only the current view is redrawn, even when other properties were passed in.
        current?.let { view -> runOnMain { view.refresh() } }
    }

    /** The plan to buy: [planVendorId], else the plan selected in [properties]; null when unknown. */
    suspend fun getPlanToPurchase(planVendorId: String?, properties: PresentationProperties?): PLYPlan? {
        // Order of precedence: the explicit id, then the passed properties, then the current
        // view's selection.
        val vendorId = planVendorId ?: properties?.selectedPlanId ?: current?.properties?.selectedPlanId ?: return null
        return Fenteno.plan(vendorId)
    }

    /** Ends the progress an action shows on the presentation. */
    fun resetToNormalState(properties: PresentationProperties?) {
        hideProgress()
    }

    fun hideProgress() {
        current?.let { view -> runOnMain { view.hideProgress() } }
    }

    /**
     * Buys [plan] (with [offer]) through the store from the activity of the presentation shown;
     * [action] completes once the purchase went through, or fails with the store's error, shown
     * to the user.
     */
    fun purchase(plan: PLYPlan, offer: PLYPromoOffer?, action: ExecutableAction) {
        // Without an activity the store is never called; the action fails with an Unknown error
        // through the same path as a store error.
        val activity = currentActivity ?: return onStoreResult(PLYError.Unknown(), action, null)
        // The store reports success as a null error.
        PLYStoreManager.purchase(activity, plan, offer) { error ->
            onStoreResult(error, action, PLYPresentationOutcome(purchaseResult = PLYPurchaseResult.PURCHASED, plan = plan))
        }
    }

    /** Restores the user's purchases through the store; [action] ends as for [purchase]. */
    fun restore(action: ExecutableAction) {
        PLYStoreManager.restore { error ->
            onStoreResult(error, action, PLYPresentationOutcome(purchaseResult = PLYPurchaseResult.RESTORED))
        }
    }

    private fun onStoreResult(error: PLYError?, action: ExecutableAction, outcome: PLYPresentationOutcome?) {
        // Store callbacks may come from any thread; progress, dialog and action results all run on
        // the main thread.
        runOnMain {
            hideProgress()
            if (error == null) {
                // The purchase or restore is recorded in the outcome only on success.
                outcome?.let { updateOutcome(it) }
                action.complete()
            } else {
                updateOutcome(PLYPresentationOutcome(error = error))
                currentActivity.displayDialog(PLYAlertMessage.InAppError(error))
                // The action fails with the error's message, or with its class name when there is
                // no message.
                action.fail(error.message ?: error.javaClass.simpleName)
            }
        }
    }

    /** Redraws the presentation shown. */
    fun refreshScreen() {
        current?.let { view -> runOnMain { view.refresh() } }
    }

    /** An open_placement action runs: progress is shown until the placement is displayed. */
    fun notifyOpenPlacement() {
        current?.let { view -> runOnMain { view.showProgress() } }
    }

    /** An open_presentation action runs: progress is shown until the presentation is displayed. */
    fun notifyOpenPresentation() {
        current?.let { view -> runOnMain { view.showProgress() } }
    }

    /** An open_flow_step action asks the flow to show its next step. */
    fun onNextFlowStepRequested(actionId: String, isConditional: Boolean, transition: PLYTransition?) {
        // The listener is read on the main thread; with no flow listener the request is dropped.
        runOnMain { listener?.onNextStepRequest(actionId, isConditional, transition) }
    }

    /**
     * The app's interceptor ([Fenteno.interceptor]) when [action] can be intercepted; null when the
     * SDK runs the action itself.
     */
    fun getInterceptor(action: PLYPresentationAction): (suspend (PLYInterceptorInfo, PLYPresentationAction) -> PLYInterceptResult)? =
        Fenteno.interceptor?.takeIf { action.isInterceptable }

    /** The action types offered to the app's interceptor: every interceptable one while it is set. */
    fun interceptedActions(): List<ActionType> {
        // Without an interceptor, no action type is offered.
        if (Fenteno.interceptor == null) return emptyList()
        // A type counts only when its name maps to a presentation action outside
        // NON_INTERCEPTABLE; a name with no match is left out.
        return ActionType.entries.filter { type ->
            PLYPresentationAction.fromValue(type.name)?.let { it !in PLYPresentationAction.NON_INTERCEPTABLE } == true
        }
    }

    /**
     * Opens the checkout page of a web_checkout [action], with its client reference id under its
     * query parameter key, over the waiting dialog. Continue leaves the receipt polling running,
     * Cancel stops it; either, or the end of the purchase, closes the dialog and completes
     * [action] (failed when the purchase failed).
     */
    fun onWebCheckout(action: ExecutableAction) {
        val webCheckout = action.action as? PLYPresentationAction.WebCheckout
            ?: return action.fail("Not a web checkout action")
        // Falls back to the bare url when adding the query parameter gives null.
        val url = webCheckout.url.toString().toUri(webCheckout.queryParameterKey to webCheckout.clientReferenceId)
            ?: webCheckout.url
        runOnMain {
            val dialog = PLYWebCheckoutDialogFragment()
            // Declared before finish so that finish can cancel it; it is assigned once collection
            // starts.
            var stateJob: Job? = null
            // Stops the state collection, dismisses the dialog only if it is still added, ends
            // progress, then completes or fails the action.
            val finish = { error: String? ->
                stateJob?.cancel()
                if (dialog.isAdded) dialog.dismissAllowingStateLoss()
                hideProgress()
                if (error == null) action.complete() else action.fail(error)
            }
            dialog.setOnContinue { finish(null) }
            dialog.setOnCancel {
                // Only Cancel stops the checkout process; Continue leaves it running.
                PLYManager.webCheckoutManager.cancelProcess()
                finish(null)
            }
            stateJob = fentenoScope.launch {
                Fenteno.mutableDataPurchase.collect { state ->
                    when (state) {
                        State.WebCheckoutTransmitting -> dialog.onPurchaseTransmitting()
                        is State.PurchaseComplete -> {
                            updateOutcome(PLYPresentationOutcome(purchaseResult = PLYPurchaseResult.PURCHASED))
                            finish(null)
                        }
                        State.PurchaseFailed -> {
                            // The error is recorded in the outcome before the action fails with
                            // its message.
                            updateOutcome(PLYPresentationOutcome(error = State.PurchaseFailed.error))
                            finish(State.PurchaseFailed.error?.message ?: "Web checkout failed")
                        }
                        else -> Unit
                    }
                }
            }
            // Shown before the page opens, while the activity can still commit fragments.
            (currentActivity as? FragmentActivity)?.let { dialog.showNow(it.supportFragmentManager, WEB_CHECKOUT_DIALOG_TAG) }
            ActionsOrchestrator.launchIntent(Intent(Intent.ACTION_VIEW, url), errorInfo = "web checkout $url")
        }
    }

    private const val WEB_CHECKOUT_DIALOG_TAG = "PLYWebCheckoutDialogFragment"

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity; a chain with none gives null.
     */
    private tailrec fun Context.findActivity(): Activity? = when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}
