package io.fenteno.views.presentation

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.core.os.BundleCompat
import io.fenteno.common.executeActions
import io.fenteno.common.start
import io.fenteno.ext.ActionType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYHeaderButtonAlignment
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.internal.presentation.PresentationRegistry
import io.fenteno.internal.presentation.models.Action
import io.fenteno.internal.presentation.models.Component
import io.fenteno.internal.presentation.models.ParentComponent
import io.fenteno.internal.presentation.models.Scroll
import io.fenteno.managers.PLYEventManager
import io.fenteno.managers.PLYPresentationManager
import io.fenteno.managers.PLYSessionManager
import io.fenteno.models.HeaderButton
import io.fenteno.models.Presentation
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.getComponentView
import io.fenteno.views.presentation.views.FentenoView
import io.fenteno.views.px
import io.fenteno.views.toColorOrNull
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Shows one presentation, full size: its background, the tree of its root component and its header
 * buttons. [arguments] holds the request ("request") and the display mode name ("displayMode").
 * The presentation is the one registered for the request (a presentation fetched beforehand), else
 * it is fetched. Once shown, the flow manager, the request's onLoaded and the flow listener are
 * told; a failure is reported to the same parties.
 */
@SuppressLint("ViewConstructor")
class PLYPresentationView(context: Context, arguments: Bundle) : FrameLayout(context) {

    /**
     * A bundle without a request gives a default request.
     */
    internal val request: PLYPresentationRequest =
        BundleCompat.getParcelable(arguments, "request", PLYPresentationRequest::class.java)
            ?: PLYPresentationRequest()

    /**
     * A missing or unknown display mode name falls back to DEFAULT.
     */
    private val displayMode: PLYPresentationDisplayMode = arguments.getString("displayMode")
        ?.let { name -> PLYPresentationDisplayMode.entries.firstOrNull { it.name == name } }
        ?: PLYPresentationDisplayMode.DEFAULT

    /** Whether the presentation's viewed event was already sent for this view. */
    var hasEmittedViewedEvent: Boolean = false

    /** The presentation shown, once loaded. */
    internal var presentation: Presentation? = null
        private set

    /** The public form of [presentation], holding the request it was shown for. */
    internal var loadedPresentation: PLYPresentationBase.Loaded? = null
        private set

    internal var properties: PresentationProperties? = null
        private set

    private var rootComponentView: FentenoView<out Component>? = null

    private var progressView: FrameLayout? = null

    /**
     * With Main.immediate, the launch in init runs load at once when already on the main thread,
     * up to its first suspension. SupervisorJob keeps one failed click action from cancelling the
     * other coroutines.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Loading starts in the constructor; only purgeViewModelState cancels it.
        scope.launch { load() }
    }

    private suspend fun load() {
        try {
            val presentation = registeredPresentation()
                ?: PLYPresentationManager.getPresentation(request, displayMode)
            show(presentation)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            PLYLogger.e("Unable to show presentation: ${t.message}", t)
            PLYFlowManager.notifyPresentationLoadFailed(t)
            request.onLoaded?.invoke(false)
        }
    }

    /** The presentation fetched for this request, when the request names one that is registered. */
    private fun registeredPresentation(): Presentation? {
        // Without either id there is nothing to look up in the registry.
        if (request.requestId == null && request.cachedPresentationId == null) return null
        return PresentationRegistry.resolve(request.requestId, request.cachedPresentationId, request.placementId)
    }

    private fun show(presentation: Presentation) {
        this.presentation = presentation
        // A saved state is reused only for the same presentation requestId; otherwise fresh
        // properties replace it.
        val state = savedStates[request.viewToken]?.takeIf { it.presentation.requestId == presentation.requestId }
        val properties = state ?: PresentationProperties(presentation)
        // The state is stored under the view token, so a view rebuilt for the same request finds
        // this selection.
        savedStates[request.viewToken] = properties
        this.properties = properties

        // the request's colours are in Android's "#AARRGGBB" form (the app's colour, Loaded.backgroundColor)
        (request.backgroundColor?.let { runCatching { Color.parseColor(it) }.getOrNull() }
            ?: presentation.backgroundColor().toColorOrNull())?.let { setBackgroundColor(it) }
        buildContent(presentation, properties)

        // The copy carries this view's request, so listeners see the request the presentation was
        // shown for.
        val loaded = presentation.toPublic().copy(request = request)
        loadedPresentation = loaded
        // The view is made current before the flow manager and the listeners are told.
        PLYPresentationViewController.setCurrent(this)
        PLYFlowManager.update(loaded)
        PLYFlowManager.notifyPresentationLoaded(loaded)
        request.onLoaded?.invoke(true)
        PLYPresentationViewController.getFlowListener()?.onPresentationReady(loaded)
        // The viewed event goes out at most once per view. A caller that sets
        // hasEmittedViewedEvent beforehand suppresses it.
        if (!hasEmittedViewedEvent) PLYEventManager.newEvent(PLYEvent.PresentationViewed(loaded))
        PLYSessionManager.lastDisplayedPresentation = loaded
        hasEmittedViewedEvent = true
    }

    /**
     * Draws the presentation: the root component's tree, each component in its selected state when
     * the user's selection names it (or a tile holding it), then the header buttons.
     */
    private fun buildContent(presentation: Presentation, properties: PresentationProperties) {
        // This is recorded before removeAllViews, which also drops the overlay, so the overlay can
        // be added back.
        val progressShown = progressView != null
        removeAllViews()
        progressView = null
        // The old component tree is released before the new one is built.
        rootComponentView?.onDestroy()
        rootComponentView = null
        presentation.rootComponent()?.let { root ->
            applySelectionStates(root, properties, false)
            rootComponentView = getComponentView(this, root, properties)?.also { child ->
                (child.componentView.parent as? ViewGroup)?.removeView(child.componentView)
                addView(child.componentView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
        }
        val header = presentation.headerButton()
        // A null visibility counts as visible; only an explicit false hides the button.
        if (request.displayCloseButton && header.isVisible != false && header.closeButtonVisible != false) {
            addHeaderButton(header, android.R.drawable.ic_menu_close_clear_cancel, "close", ActionType.close)
        }
        val back = presentation.backButton()
        if (request.displayBackButton && back != null && back.isVisible != false) {
            // The back button also defaults to a close action.
            addHeaderButton(back, android.R.drawable.ic_media_previous, "back", ActionType.close)
        }
        // The overlay is added back last, so it stays on top of the rebuilt content.
        if (progressShown) showProgress()
    }

    private fun applySelectionStates(component: Component, properties: PresentationProperties, parentSelected: Boolean) {
        // Selection is inherited: every descendant of a selected component is drawn selected.
        val selected = parentSelected || isSelected(component, properties)
        component.state = if (selected) ComponentState.selected else ComponentState.normal
        when (component) {
            is ParentComponent -> component.components().forEach { applySelectionStates(it, properties, selected) }
            is Scroll -> component.child?.let { applySelectionStates(it, properties, selected) }
            else -> Unit
        }
    }

    private fun isSelected(component: Component, properties: PresentationProperties): Boolean {
        // The non-null checks make a missing vendor id never match a missing selection.
        val byAction = component.actions.orEmpty().any { action ->
            (action.type == ActionType.select_plan && action.planVendorId != null &&
                action.planVendorId == properties.selectedPlanId) ||
                (action.type == ActionType.select_presentation && action.presentationVendorId != null &&
                    action.presentationVendorId == properties.selectedPresentationId)
        }
        // A component without a selected id gives false here.
        val byOptions = component.selected?.id?.let { selectId ->
            component.hasOptionsSelected(selectId, properties.selectedOptions[selectId].orEmpty())
        } == true
        return byAction || byOptions
    }

    /** Draws the presentation again, with the current selection. */
    internal fun refresh() {
        val presentation = presentation ?: return
        val properties = properties ?: return
        buildContent(presentation, properties)
    }

    /** Covers the presentation with a progress indicator in the request's progress colour. */
    internal fun showProgress() {
        // Repeated calls keep a single overlay.
        if (progressView != null) return
        val progress = ProgressBar(context).apply {
            isIndeterminate = true
            request.progressColor?.let { runCatching { Color.parseColor(it) }.getOrNull() }
                ?.let { indeterminateTintList = ColorStateList.valueOf(it) }
        }
        progressView = FrameLayout(context).apply {
            // The overlay is clickable, so touches do not reach the content beneath it.
            isClickable = true
            // This colour is black at alpha 0x66, about 40% opacity.
            setBackgroundColor(0x66000000)
            addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        addView(progressView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    internal fun hideProgress() {
        progressView?.let { removeView(it) }
        progressView = null
    }

    /**
     * A button at the top of the view, on the side its alignment names, that runs its actions (a
     * single [defaultAction] when it has none).
     */
    private fun addHeaderButton(button: HeaderButton, icon: Int, description: String, defaultAction: ActionType) {
        // 44dp is 132 px at density 3.
        val size = 44f.px.roundToInt()
        val margin = 8f.px.roundToInt()
        // Only a null action list gets the default action; an empty list runs nothing.
        val actions = button.actions ?: listOf(Action(type = defaultAction))
        val view = ImageButton(context).apply {
            setImageResource(icon)
            contentDescription = description
            background = null
            button.closeButtonColors?.color()?.toColorOrNull()?.let { imageTintList = ColorStateList.valueOf(it) }
            setOnClickListener {
                scope.launch {
                    // Actions run in the view's scope, so purgeViewModelState cancels any still
                    // running.
                    executeActions(actions) { action -> action.start(null, properties) }
                }
            }
        }
        // Any alignment other than LEADING puts the button at the end.
        val side = if (button.alignment == PLYHeaderButtonAlignment.LEADING) Gravity.START else Gravity.END
        addView(view, LayoutParams(size, size, Gravity.TOP or side).apply { setMargins(margin, margin, margin, margin) })
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The view becomes current again on reattach, but only once a presentation is loaded.
        if (presentation != null) PLYPresentationViewController.setCurrent(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        PLYPresentationViewController.clearCurrent(this)
    }

    /**
     * Forgets the selection state kept for this view's request, stops what the view still runs and
     * releases its component views. Called when the view goes away for good.
     */
    fun purgeViewModelState() {
        // savedStates lives in the companion and outlives views, so the entry is removed
        // explicitly.
        savedStates.remove(request.viewToken)
        // After cancel, the scope launches nothing, including header button actions.
        scope.cancel()
        rootComponentView?.onDestroy()
        rootComponentView = null
    }

    private companion object {
        /**
         * Selection state by view token, so that a view rebuilt for the same request (after a
         * configuration change) keeps what the user selected.
         */
        val savedStates = HashMap<String, PresentationProperties>()
    }
}
