/*
 * Turns an already loaded presentation into something on screen, either by launching a fullscreen
 * flow activity or by building an embeddable view. Both paths merge request fields from several
 * sources through elvis chains, where the first non-null value wins. Both also wrap the caller's
 * callbacks so that each outcome first emits a Displayed, Error or Dismissed state on the
 * presentation before it is forwarded. displayFlow writes its callbacks into shared fields of
 * PLYFlowManager, so a later call replaces or wraps what an earlier call set. buildView instead
 * passes its dismiss wrapper to PLYPresentationManager.configureNewPresentation before it
 * constructs the view.
 */
package io.fenteno.managers.presentation

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.core.os.bundleOf

import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.models.PLYError
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.models.presentation.PresentationDisplayMethod
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.withFallback

/**
 * Handles resolution logic for presentation display.
 * Consolidates request merge, display method, and callback wiring.
 */
internal object PLYPresentationDisplayController {

    /**
     * Display a loaded presentation (fullscreen flow).
     */
    fun displayFlow(
        presentation: PLYPresentationBase.Loaded,
        context: Context?,
        resolvedRequest: PLYPresentationRequest,
        transition: PLYTransition? = null,
    ): Boolean {
        val resolvedDisplayMode = transition?.withFallback(presentation.displayMode)
            ?: presentation.displayMode

        // A context passed by the caller wins, and safeContext is used only when it is null.
        // Returning false here happens before any callback wiring, so PLYFlowManager's fields stay
        // untouched.
        val ctx = context ?: PLYManager.safeContext
        if (ctx == null) {
            PLYLogger.e("Cannot display presentation: no context available")
            return false
        }

        // Capture presentation fields BEFORE overwriting closeCallback.
        val capturedOnCloseRequested = presentation.onCloseRequested ?: resolvedRequest.onCloseRequested
        val capturedBackgroundColor = presentation.userBackgroundColor
        val capturedProgressColor = presentation.userProgressColor
        val capturedDisplayCloseButton = presentation.displayCloseButton
        val capturedDisplayBackButton = presentation.displayBackButton

        // Wire the onDismissed callback into PLYFlowManager's closeCallback.
        // If a previous presentation's closeCallback exists but the new presentation has no
        // onDismissed, preserve the previous callback to avoid breaking it.
        val previousCloseCallback = PLYFlowManager.closeCallback
        // This decides between wrapping the existing closeCallback and replacing it. Only the
        // presence of onDismissed on the new presentation counts, not its value.
        val hasNewOnDismissed = presentation.onDismissed != null

        // Only replace closeCallback outright if:
        // - There's no existing callback (no previous presentation), OR
        // - The new presentation provides its own onDismissed
        if (previousCloseCallback != null && !hasNewOnDismissed) {
            // Keep the previous callback to avoid breaking it, but still wrap it
            // to emit our presentation state.
            PLYLogger.d("displayFlow: keeping existing closeCallback — new presentation has no onDismissed")
            // previousCloseCallback is a captured local, so the wrapper calls the older function
            // and not itself. Repeated calls nest wrappers, and each emits Dismissed on its own
            // presentation. The previous callback gets the raw outcome, not the enriched copy.
            PLYFlowManager.closeCallback = { outcome ->
                val enriched = outcome.copy(presentation = presentation)
                presentation.emitState(PLYPresentationState.Dismissed(outcome = enriched))
                previousCloseCallback(outcome)
            }
        } else {
            // Reached when there is no earlier callback, or when the new presentation brings its
            // own onDismissed.
            if (previousCloseCallback != null) {
                PLYLogger.w("A presentation is already being displayed. The new presentation's callback will override the previous one's.")
            }
            // The handler is read at dismissal time. If both onDismissed and
            // defaultCallbackDismissHandler are null, only the Dismissed state is emitted.
            PLYFlowManager.closeCallback = { outcome ->
                val enriched = outcome.copy(presentation = presentation)
                presentation.emitState(PLYPresentationState.Dismissed(outcome = enriched))
                val handler = presentation.onDismissed ?: PLYPresentationViewController.defaultCallbackDismissHandler
                handler?.invoke(enriched)
            }
        }

        // Only wire onCloseRequested if it will be used:
        // - onDismissed was set, OR
        // - there is neither a prior callback nor a flowListener, OR
        // - an onCloseRequested is available
        val willUseCloseRequested = hasNewOnDismissed ||
            (previousCloseCallback == null && PLYPresentationViewController.getFlowListener() == null) ||
            capturedOnCloseRequested != null
        // When this is false, any closeRequestedCallback left by an earlier presentation stays in
        // place. One example is a prior callback with no new onDismissed and no onCloseRequested.
        // Another is a registered flowListener with no prior callback, no onDismissed and no
        // onCloseRequested.
        if (willUseCloseRequested) {
            PLYFlowManager.closeRequestedCallback = capturedOnCloseRequested
        }

        // Set presentedCallback for onPresented
        PLYFlowManager.presentedCallback = { loaded, error ->
            if (error == null && loaded != null) {
                // If loaded and error are both null, no state is emitted, and only onPresented is
                // called.
                presentation.emitState(PLYPresentationState.Displayed)
            } else if (error != null) {
                presentation.emitState(PLYPresentationState.Error(error = error))
            }
            presentation.onPresented?.invoke(loaded, error)
        }

        // The flow path always uses FETCH_DISPLAY and overrides any displayMethod in
        // resolvedRequest. buildView defaults to FETCH_CONTROLLER instead.
        val displayMethod = PresentationDisplayMethod.FETCH_DISPLAY

        // Inject presentation fields into the resolved request.
        // - backgroundColor/progressColor: presentation fields take priority over resolvedRequest
        // - displayMethod/displayModeOverride: route to FETCH_DISPLAY flow logic
        val updatedRequest = resolvedRequest.copy(
            displayCloseButton = capturedDisplayCloseButton,
            displayBackButton = capturedDisplayBackButton,
            onLoaded = null,
            onCloseRequested = capturedOnCloseRequested,
            backgroundColor = capturedBackgroundColor?.let { "#${"%08X".format(it)}" }
                ?: resolvedRequest.backgroundColor,
            progressColor = capturedProgressColor?.let { "#${"%08X".format(it)}" }
                ?: resolvedRequest.progressColor,
            displayMethod = displayMethod,
            displayModeOverride = resolvedDisplayMode?.type?.value
                ?: resolvedRequest.displayModeOverride
        )

        // The activity receives a copy of the presentation carrying updatedRequest, so the
        // caller's presentation keeps its own request.
        val intent = PLYFlowActivity.newIntent(
            ctx,
            presentation.copy(request = updatedRequest),
            resolvedDisplayMode,
        )
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
        // Assigning flags replaces any flags already on the intent.
        if (ctx !is Activity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        ctx.startActivity(intent)
        // True only means the start was requested. Whether the flow really showed arrives later
        // through presentedCallback.
        return true
    }

    /**
     * Build a PLYPresentationView from a loaded presentation for inline display.
     * Returns null if the presentation type cannot be embedded.
     */
    fun buildView(
        presentation: PLYPresentationBase.Loaded,
        context: Context,
        displayMode: PLYPresentationDisplayMode,
        requestOverride: PLYPresentationRequest? = null,
        callback: ((PLYPresentationOutcome) -> Unit)? = null,
        restorationToken: String? = null,
    ): PLYPresentationView? {
        // An onLoaded on requestOverride takes precedence over the one on the presentation's
        // stored request.
        val resolvedOnLoaded = requestOverride?.onLoaded ?: presentation.request?.onLoaded
        val onPresented = presentation.onPresented
        // This replaces onLoaded in the built request, but the resolved original is still called
        // first. A false result is turned into a generic Unknown error, so onPresented gets either
        // (presentation, null) or (null, error).
        val loadedCallback: (Boolean) -> Unit = { success ->
            resolvedOnLoaded?.invoke(success)
            if (success) {
                presentation.emitState(PLYPresentationState.Displayed)
                onPresented?.invoke(presentation, null)
            } else {
                val error = PLYError.Unknown(IllegalStateException("Failed to load presentation"))
                presentation.emitState(PLYPresentationState.Error(error = error))
                onPresented?.invoke(null, error)
            }
        }

        // Always wire callback so onDismissed is called, then link to presentation state.
        val wrappedCallback: (PLYPresentationOutcome) -> Unit = { outcome ->
            val enriched = outcome.copy(presentation = presentation)
            presentation.emitState(PLYPresentationState.Dismissed(outcome = enriched))
            val handler = callback ?: PLYPresentationViewController.defaultCallbackDismissHandler
            handler?.invoke(enriched)
        }

        // Resolve all request fields: requestOverride takes priority over presentation fields
        val baseRequest = presentation.request
        // The flowId falls back to the vendorId of the presentation's flow when neither request
        // carries one.
        val resolvedFlowId = requestOverride?.flowId
            ?: baseRequest?.flowId
            ?: presentation.flow?.vendorId
        // Passing a restorationToken reuses it as the view token; otherwise each call gets a fresh
        // token.
        val resolvedRestorationToken = restorationToken
            ?: PLYPresentationRequest.newViewToken()
        val resolvedPlacementId = requestOverride?.placementId ?: baseRequest?.placementId ?: presentation.placementId
        val resolvedPresentationId = requestOverride?.presentationId ?: baseRequest?.presentationId ?: presentation.screenId
        val resolvedContentId = requestOverride?.contentId ?: baseRequest?.contentId ?: presentation.contentId
        val resolvedProductId = requestOverride?.productId ?: baseRequest?.productId
        val resolvedPlanId = requestOverride?.planId ?: baseRequest?.planId
        // Button flags come only from the presentation; requestOverride and baseRequest are
        // ignored for them.
        val resolvedDisplayCloseButton = presentation.displayCloseButton
        val resolvedDisplayBackButton = presentation.displayBackButton
        // The order here is override, then presentation, then base request. displayFlow uses
        // presentation first, then the resolved request.
        val resolvedOnCloseRequested = requestOverride?.onCloseRequested ?: presentation.onCloseRequested ?: baseRequest?.onCloseRequested
        // User colours are Ints formatted as eight uppercase hex digits. For example, 0xFF112233
        // becomes "#FF112233", and a negative Int such as 0xFF000000 prints in two's complement as
        // "#FF000000".
        val resolvedBackgroundColor = requestOverride?.backgroundColor
            ?: presentation.userBackgroundColor?.let { "#${"%08X".format(it)}" }
            ?: baseRequest?.backgroundColor
            ?: presentation.backgroundColor
        // Unlike background colour, there is no last fallback on the presentation, so this can be
        // null.
        val resolvedProgressColor = requestOverride?.progressColor
            ?: presentation.userProgressColor?.let { "#${"%08X".format(it)}" }
            ?: baseRequest?.progressColor
        // This defaults to FETCH_CONTROLLER when neither request sets a method.
        val resolvedDisplayMethod = requestOverride?.displayMethod
            ?: baseRequest?.displayMethod
            ?: PresentationDisplayMethod.FETCH_CONTROLLER
        val resolvedPreviousPresentation = requestOverride?.previousPresentation ?: baseRequest?.previousPresentation
        // queryOptions is never null here; the empty map stands in when neither request has
        // options.
        val resolvedQueryOptions = requestOverride?.queryOptions ?: baseRequest?.queryOptions ?: emptyMap()
        val resolvedIsConditionalFlowAction = requestOverride?.isConditionalFlowAction
            ?: baseRequest?.isConditionalFlowAction
            ?: false
        val resolvedFlowActionId = requestOverride?.flowActionId ?: baseRequest?.flowActionId
        // An explicit flow on either request beats the presentation's own flow.
        val resolvedFlow = requestOverride?.flow ?: baseRequest?.flow ?: presentation.flow

        val resolvedRequest = PLYPresentationRequest(
            placementId              = resolvedPlacementId,
            presentationId           = resolvedPresentationId,
            productId                = resolvedProductId,
            planId                   = resolvedPlanId,
            contentId                = resolvedContentId,
            displayCloseButton       = resolvedDisplayCloseButton,
            displayBackButton        = resolvedDisplayBackButton,
            onLoaded                 = loadedCallback,
            onCloseRequested         = resolvedOnCloseRequested,
            backgroundColor          = resolvedBackgroundColor,
            progressColor            = resolvedProgressColor,
            flowId                   = resolvedFlowId,
            viewToken                = resolvedRestorationToken,
            flow                     = resolvedFlow,
            flowActionId             = resolvedFlowActionId,
            isConditionalFlowAction  = resolvedIsConditionalFlowAction,
            displayMethod            = resolvedDisplayMethod,
            queryOptions             = resolvedQueryOptions,
            previousPresentation     = resolvedPreviousPresentation,
        )

        // Only NORMAL and FALLBACK produce a view; every other type ends in the error branch.
        return when (presentation.type) {
            PLYPresentationType.NORMAL, PLYPresentationType.FALLBACK -> {
                // The presentation's own placementId, screenId and requestId replace the resolved
                // values from the override chains.
                val requestWithIds = resolvedRequest.copy(placementId = presentation.placementId, presentationId = presentation.screenId, requestId = presentation.requestId)
                // cachedPresentationId is set after the copy because it is not a constructor
                // parameter of copy.
                requestWithIds.cachedPresentationId = presentation.screenId
                // This writes a shared field on PLYStoreManager as a side effect of building the
                // view.
                PLYStoreManager.contentId = requestWithIds.contentId
                // This runs before the view is created and registers wrappedCallback, so
                // dismissals emit Dismissed and reach callback or the default handler.
                PLYPresentationManager.configureNewPresentation(
                    request = requestWithIds,
                    isFallback = false,
                    closeCallbackHandler = wrappedCallback,
                )
                // The request and the mode's name string travel to the view in a bundle under the
                // keys "request" and "displayMode".
                PLYPresentationView(
                    context,
                    bundleOf(
                        "request" to requestWithIds,
                        "displayMode" to displayMode.name
                    )
                )
            }
            else -> {
                // This path skips wrappedCallback, so no Dismissed is emitted and the default
                // handler is never called. The caller's callback, if any, gets an outcome carrying
                // only the error.
                PLYLogger.w("buildView: presentation type ${presentation.type} cannot be embedded as a view; no view will be created")
                val error = PLYError.Unknown(IllegalStateException("Presentation of type ${presentation.type} cannot be embedded as a view"))
                presentation.emitState(PLYPresentationState.Error(error = error))
                callback?.invoke(PLYPresentationOutcome(presentation, null, null, error = error))
                null
            }
        }
    }
}
