package io.fenteno.views.flows.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.fenteno.R
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.flows.PLYPushableContainer
import io.fenteno.views.flows.PushableContainerDelegate
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.PLYTransition
import io.fenteno.views.presentation.models.resolveHeightPx
import kotlin.math.abs
import kotlinx.coroutines.launch

/**
 * Base [Fragment] for bottom sheet presentations.
 *
 * Uses the Material [BottomSheetBehavior] API to implement a draggable bottom sheet
 * with a scrim (dimmed background overlay).
 *
 * Subclasses must define:
 * - [defaultHeightRatio]: default height as a fraction of the screen height
 * - [isDismissible]: whether the sheet can be hidden and dragged by the user
 *
 * ## Layout structure
 *
 * The fragment inflates `ply_flow_modal_fragment` with two views:
 * - `ply_bottom_sheet_scrim` (optional): overlay faded in over 200ms after a 300ms delay,
 *   faded out together with the sheet slide-out animation on dismiss
 * - `ply_bottom_sheet_container`: content FrameLayout with [BottomSheetBehavior]
 *
 * When a scrim already exists ([PushableContainerDelegate.hasExistingScrim]),
 * the scrim fade-in is skipped.
 *
 * ## Swipe-to-dismiss
 *
 * While the sheet is dragged down, the scrim alpha follows the slide offset. Once the sheet
 * reaches [BottomSheetBehavior.STATE_HIDDEN], the scrim is hidden and the container dismissed.
 *
 * @see PushableContainerDelegate for scrim management logic
 */
internal abstract class PLYFlowBottomSheetFragment : Fragment(), PLYPushableContainer, PLYFlowListener {

    /** Optional scrim view from the XML layout. Null when the layout has none. */
    var scrimView: View? = null
        private set

    /**
     * Open for subclasses and tests that need a different height rule.
     */
    internal open fun computeHeightPx(screenHeightPx: Int): Int =
        transition.resolveHeightPx(screenHeightPx, defaultHeightRatio)

    /**
     * Lazy so the delegate is created on first use.
     */
    private val pushDelegate by lazy { PushableContainerDelegate(this) }

    override fun pushStep(presentation: PLYPresentationBase.Loaded) {
        pushDelegate.pushStep(presentation)
    }

    override fun popPushedStep(): Boolean = pushDelegate.popPushedStep()

    override val pushedStepCount: Int get() = pushDelegate.getPushedStepCount()

    /**
     * Read once from the fragment arguments and cached; null when the key is absent.
     */
    protected val presentation: PLYPresentationBase.Loaded? by lazy { arguments?.getParcelable("presentation") }
    internal val request: PLYPresentationRequest? by lazy { arguments?.getParcelable("request") }
    protected val transition: PLYTransition? by lazy { arguments?.getParcelable("transition") }
    protected var presentationView: PLYPresentationView? = null
    private val viewedEventState = ViewedEventState()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves whether the viewed event was already sent so a recreated fragment does not send it
        // again.
        viewedEventState.save(outState, presentationView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before any view exists; the state is applied to the new presentation view once
        // it has been built.
        viewedEventState.restore(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.ply_flow_modal_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Looked up once and reused by the coroutine that loads the presentation.
        val delegatedListener = pushDelegate.findFlowListener()

        val bottomSheet = view.findViewById<FrameLayout>(R.id.ply_bottom_sheet_container)
        scrimView = view.findViewById(R.id.ply_bottom_sheet_scrim)

        animateScrimIn()

        loadPresentation(delegatedListener, bottomSheet)

        configureBottomSheetBehavior(bottomSheet)
    }

    // Animate scrim in, unless the parent already has one (modal-over-modal reuse)
    private fun animateScrimIn() {
        // Reusing an existing scrim prevents a second dim layer when a sheet opens over another
        // modal.
        if (!pushDelegate.hasExistingScrim()) {
            scrimView?.let { scrim ->
                scrim.visibility = View.VISIBLE
                // The 300 ms delay lets the sheet start entering before the background dims.
                scrim.animate()
                    .alpha(1f)
                    .setDuration(200)
                    .setStartDelay(300)
                    .start()
            }
        }
    }

    private fun loadPresentation(
        delegatedListener: PLYFlowListener?,
        bottomSheet: FrameLayout
    ) {
        // Bound to the view lifecycle so the load is cancelled if the view is destroyed before it
        // completes.
        viewLifecycleOwner.lifecycleScope.launch {
            val presentation = presentation
            val viewToken = arguments?.getString("viewToken")
            presentationView = if (presentation != null) {
                // Client presentations are rendered by the host app into the container id, so no
                // presentation view is created here.
                if (presentation.type == PLYPresentationType.CLIENT) {
                    PLYFlowManager.requestCustomScreen(bottomSheet.id, presentation, delegatedListener)
                    null
                }
                else {
                    presentation.buildView(
                        context = requireContext(),
                        displayMode = PLYPresentationDisplayMode.DEFAULT,
                        requestOverride = presentation.request,
                        restorationToken = viewToken
                    )
                }
            } else {
                // Without a loaded presentation, building the view is left to the enclosing flow
                // listener; the result may be null.
                delegatedListener?.onPresentationRequest(
                    context = requireContext(),
                    request = request
                )
            }
            // Applied before the view is attached; it is a no-op input when the view is null, as
            // in the client-screen branch.
            viewedEventState.applyTo(presentationView)
            // Index 0 keeps the presentation beneath any other children already in the container.
            presentationView?.let { bottomSheet.addView(it, 0) }
        }
    }

    private fun configureBottomSheetBehavior(bottomSheet: FrameLayout) {
        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet).apply {
            // The sheet opens fully expanded rather than peeking.
            state = BottomSheetBehavior.STATE_EXPANDED
            setFitToContents(true)
            // A non-dismissible sheet can be neither hidden nor dragged, so STATE_HIDDEN is never
            // reached from a user gesture.
            isHideable = isDismissible
            isDraggable = isDismissible
        }

        // Bind the behavior and apply the resolved sheet height
        val layoutParams = bottomSheet.layoutParams as CoordinatorLayout.LayoutParams
        layoutParams.behavior = bottomSheetBehavior
        // The height comes from the transition when it sets one, otherwise from
        // defaultHeightRatio; e.g. a ratio of 0.5 on a 2000 px screen gives 1000 px.
        bottomSheet.layoutParams.height = computeHeightPx(resources.displayMetrics.heightPixels)

        // Clip children to the background outline so they follow the rounded corners.
        bottomSheet.outlineProvider = ViewOutlineProvider.BACKGROUND
        bottomSheet.clipToOutline = true

        // Forces a layout pass so the new height and behavior take effect on the first frame.
        bottomSheet.requestLayout()

        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Reached only when the sheet is hideable, that is when isDismissible is true;
                // hiding the scrim first avoids a dimmed frame while the container is dismissed.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    scrimView?.visibility = View.GONE
                    pushDelegate.dismissContainer()
                }
            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // A hideable sheet reports a negative offset between collapsed and hidden, down to
                // -1 when hidden; e.g. an offset of -0.25 gives a scrim alpha of 0.75. Positive
                // offsets leave the scrim unchanged.
                if (slideOffset < 0) {
                    scrimView?.alpha = 1f - abs(slideOffset)
                }
            }
        })
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Only the slide-out exit is replaced; any other transition falls through to the default
        // animation below.
        if (!enter && nextAnim == R.anim.ply_slide_out_bottom) {
            val duration =
                resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()

            // Scrim fade-out runs concurrently with the sheet's slide-down
            scrimView?.animate()
                ?.alpha(0f)
                ?.setDuration(duration)
                ?.start()

            // Slide the sheet container down off-screen
            val container = view?.findViewById<View>(R.id.ply_bottom_sheet_container)
            // Translating by the sheet's own height moves it fully below its resting position.
            container?.animate()
                ?.translationY(container.height.toFloat())
                ?.setDuration(duration)
                ?.start()

            // The returned animation gives the fragment transaction the same duration as the view
            // animations, so the view stays attached until the slide and fade finish.
            return AlphaAnimation(1f, 0f).apply { this.duration = duration }
        }
        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    /** Default height ratio (0.0–1.0) of the screen height. Subclasses override to differ. */
    protected abstract val defaultHeightRatio: Float

    /** Whether this sheet can be dismissed by swiping down. */
    abstract override val isDismissible: Boolean

    override fun onStop() {
        super.onStop()
        // State is purged only when the fragment is being removed, not on a configuration change
        // or when it goes to the back stack, so a recreated view can reuse it.
        if (isRemoving) presentationView?.purgeViewModelState()
    }

    override fun onCustomScreenLoaded(
        containerViewId: Int,
        customScreen: PLYCustomScreen?,
        presentation: PLYPresentationBase.Loaded,
    ) {
        pushDelegate.findFlowListener()?.onCustomScreenLoaded(containerViewId, customScreen, presentation)
    }

    override suspend fun onPresentationRequest(
        context: Context,
        request: PLYPresentationRequest?
    ): PLYPresentationView? {
        return pushDelegate.findFlowListener()?.onPresentationRequest(context, request)
    }

    override fun onPresentationReady(presentation: PLYPresentationBase.Loaded) {
        pushDelegate.findFlowListener()?.onPresentationReady(presentation)
    }

    override fun onNextStepRequest(actionId: String, isConditional: Boolean, transition: PLYTransition?) {
        pushDelegate.findFlowListener()?.onNextStepRequest(actionId, isConditional, transition)
    }

    override fun onCloseRequested(all: Boolean) {
        pushDelegate.findFlowListener()?.onCloseRequested(all)
    }
}
