/*
 * Hosts one flow step as a dialog-style fragment whose arguments, built by one of two factories,
 * carry either a loaded presentation or a request, plus a view token and an optional transition.
 * onViewCreated launches a view-lifecycle coroutine that builds the presentation view, hands
 * CLIENT-type screens to PLYFlowManager, or asks the flow listener for a view; it then sizes the
 * container from the transition and fades in a scrim. Push, pop and dismiss go through
 * PushableContainerDelegate, and every PLYFlowListener callback is forwarded to the listener that
 * the delegate finds. ViewedEventState is restored in onCreate, applied once the view is built,
 * and saved with the live view's flag, so a recreated fragment keeps the viewed state.
 */
package io.fenteno.views.flows.fragments

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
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
import io.fenteno.views.presentation.models.effectiveWidth
import io.fenteno.views.presentation.models.resolveHeightPx
import kotlinx.coroutines.launch

internal class PLYFlowDialogFragment :
    Fragment(),
    PLYPushableContainer,
    PLYFlowListener {

    internal companion object {
        fun newInstance(
            presentation: PLYPresentationBase.Loaded,
            transition: PLYTransition?
        ): PLYFlowDialogFragment = PLYFlowDialogFragment().apply {
            // A fresh view token is generated for a loaded presentation and later passed to
            // buildView as restorationToken.
            arguments = bundleOf(
                "presentation" to presentation,
                "viewToken" to PLYPresentationRequest.newViewToken(),
                "transition" to transition,
            )
        }

        fun newInstance(
            request: PLYPresentationRequest,
            transition: PLYTransition?
        ): PLYFlowDialogFragment = PLYFlowDialogFragment().apply {
            // The request variant reuses the request's own view token, so the token stays tied to
            // that request.
            arguments = bundleOf(
                "request" to request,
                "viewToken" to request.viewToken,
                "transition" to transition,
            )
        }
    }

    private val pushDelegate by lazy { PushableContainerDelegate(this) }

    /**
     * Read through the delegate on each access, so the count is never cached here.
     */
    override val pushedStepCount: Int get() = pushDelegate.getPushedStepCount()

    override fun pushStep(presentation: PLYPresentationBase.Loaded) = pushDelegate.pushStep(presentation)
    override fun popPushedStep(): Boolean = pushDelegate.popPushedStep()
    private fun dismissContainer() = pushDelegate.dismissContainer()

    private var colorAnimation: ValueAnimator? = null

    /**
     * These keys must match the ones written in newInstance; only one of presentation or request
     * is set, depending on which factory built the fragment.
     */
    private val presentation by lazy { arguments?.getParcelable<PLYPresentationBase.Loaded>("presentation") }
    private val request by lazy { arguments?.getParcelable<PLYPresentationRequest>("request") }
    private val viewedEventState = ViewedEventState()
    private val transition by lazy { arguments?.getParcelable<PLYTransition>("transition") }
    /**
     * Falls back to true when no transition was passed.
     */
    override val isDismissible: Boolean by lazy { transition?.dismissible ?: true }
    /**
     * Assigned when the coroutine in onViewCreated finishes; it stays null for CLIENT
     * presentations or when the listener returns no view, and a save before then records only the
     * restored flag.
     */
    private var presentationView: PLYPresentationView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before any view exists, so applyTo can mark the view as soon as it is built.
        viewedEventState.restore(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the restored flag combined with the live view's flag, so an emission seen by the
        // view is kept even if it came after restore.
        viewedEventState.save(outState, presentationView)
    }

    override fun onStop() {
        super.onStop()
        // Purge the cached ViewModel state once the fragment is being removed
        if (isRemoving) {
            // isRemoving is false when the fragment stops without being removed, so the cached
            // state is kept in that case.
            presentationView?.purgeViewModelState()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.ply_flow_dialog_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The listener is looked up once here and captured by the coroutine below.
        val flowListener = pushDelegate.findFlowListener()
        val containerView = view.findViewById<FrameLayout>(R.id.ply_dialog_container)
        val backgroundView = view.findViewById<LinearLayout>(R.id.ply_dialog_background)

        // Tied to the view lifecycle, so if the view is destroyed before building finishes, the
        // coroutine is cancelled and nothing is added.
        viewLifecycleOwner.lifecycleScope.launch {
            val currentPresentation = presentation
            // View token stored by newInstance
            val storedViewToken = arguments?.getString("viewToken")

            val presentationView = if (currentPresentation != null) {
                // CLIENT presentations are rendered by PLYFlowManager into the container id, so
                // this fragment keeps no presentation view for them.
                if (currentPresentation.type == PLYPresentationType.CLIENT) {
                    PLYFlowManager.requestCustomScreen(containerView.id, currentPresentation, flowListener)
                    null
                } else {
                    currentPresentation.buildView(
                        requireContext(),
                        PLYPresentationDisplayMode.DEFAULT,
                        requestOverride = currentPresentation.request,
                        restorationToken = storedViewToken
                    )
                }
            } else {
                // No stored presentation: request it via the listener
                flowListener?.onPresentationRequest(requireContext(), request)
            }
            // Stored before the viewed flag is applied, so a later onSaveInstanceState reads this
            // same view.
            this@PLYFlowDialogFragment.presentationView = presentationView
            viewedEventState.applyTo(presentationView)

            presentationView?.let {
                // Index 0 puts the presentation behind any existing children of the container.
                containerView.addView(it, 0)
            }
        }
        // Without this listener, taps on the background do not dismiss the container.
        if (isDismissible) {
            backgroundView.setOnClickListener {
                dismissContainer()
            }
        }

        val displayMetrics = resources.displayMetrics
        // 0.5 is passed as the default ratio; for example, on a 2000px-tall screen that default
        // gives 1000px.
        val heightPx = transition.resolveHeightPx(
            displayMetrics.heightPixels,
            defaultHeightRatio = 0.5f
        )

        containerView.layoutParams.height = heightPx

        // Example: a 1080px-wide screen with 48px of padding on each side gives 984px of content
        // width.
        val contentWidthPx = displayMetrics.widthPixels -
                backgroundView.paddingStart -
                backgroundView.paddingEnd
        val widthDimension = transition.effectiveWidth()
        // Width can be resolved against the full screen or the padded content width; a null result
        // keeps the width from the layout XML.
        val resolvedWidthPx = widthDimension?.toPixels(
            screenPx = displayMetrics.widthPixels,
            parentContentPx = contentWidthPx
        )
        if (resolvedWidthPx != null) {
            containerView.layoutParams.width = resolvedWidthPx
        }

        // Clip the container to the outline of its background
        containerView.outlineProvider = ViewOutlineProvider.BACKGROUND
        containerView.clipToOutline = true

        // The layout params were changed in place, so a new layout pass is requested to apply
        // them.
        containerView.requestLayout()

        animateBackground(backgroundView)

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling stops the update listener from changing the background after the view is
        // gone.
        colorAnimation?.cancel()
        colorAnimation = null
    }

    private fun animateBackground(
        backgroundView: LinearLayout
    ) {
        // Skips the fade when the delegate reports that a scrim already exists, so the background
        // is not darkened twice.
        if (pushDelegate.hasExistingScrim()) return

        // Fades from transparent to the black scrim color over 400 ms, starting after a 200 ms
        // delay.
        colorAnimation = ValueAnimator.ofObject(
            ArgbEvaluator.getInstance(),
            Color.TRANSPARENT,
            Color.parseColor("#B3000000")
        ).apply {
            duration = 400
            addUpdateListener { animator ->
                (animator.animatedValue as? Int)?.let { color ->
                    backgroundView.setBackgroundColor(color)
                }
            }
            startDelay = 200
            start()
        }
    }

    // FlowListener events are forwarded to the flow listener found by the push delegate

    override fun onCloseRequested(all: Boolean) {
        // Each forwarded callback does nothing when no flow listener is found.
        pushDelegate.findFlowListener()?.onCloseRequested(all)
    }

    override fun onCustomScreenLoaded(
        containerViewId: Int,
        customScreen: PLYCustomScreen?,
        presentation: PLYPresentationBase.Loaded
    ) {
        pushDelegate.findFlowListener()?.onCustomScreenLoaded(containerViewId, customScreen, presentation)
    }

    override fun onNextStepRequest(actionId: String, isConditional: Boolean, transition: PLYTransition?) {
        pushDelegate.findFlowListener()?.onNextStepRequest(actionId, isConditional, transition)
    }

    override fun onPresentationReady(presentation: PLYPresentationBase.Loaded) {
        pushDelegate.findFlowListener()?.onPresentationReady(presentation)
    }

    override suspend fun onPresentationRequest(
        context: Context,
        request: PLYPresentationRequest?
    ): PLYPresentationView? {
        // Returns null when no flow listener is found.
        return pushDelegate.findFlowListener()?.onPresentationRequest(context, request)
    }
}
