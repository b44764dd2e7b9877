package io.fenteno.views.flows.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.PLYFlowListener
import io.fenteno.views.flows.PLYFlowManager
import io.fenteno.views.presentation.PLYPresentationView
import kotlinx.coroutines.launch

internal class PLYFlowBasicFragment : Fragment() {
    private var presentationView: PLYPresentationView? = null
    private var request: PLYPresentationRequest? = null
    // Viewed-event state, saved and restored with the instance state.
    private val viewedEventState = ViewedEventState()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored in onCreate so the state is ready before onViewCreated builds the view.
        viewedEventState.restore(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return FrameLayout(requireContext()).apply {
            // A generated id gives each pushed step's container a distinct id, which is also
            // passed on for CLIENT screens.
            id = View.generateViewId()
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Clickable so touches on this step are consumed here and do not fall through to the
            // steps stacked beneath it.
            isClickable = true
            isFocusable = false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The current view is passed so its viewed-event state is saved with the instance state.
        viewedEventState.save(outState, presentationView)
    }

    override fun onStop() {
        super.onStop()
        // Drop the view's internal ViewModel store if this fragment is being removed
        // (not just a config-change rebuild).
        if (isRemoving) presentationView?.purgeViewModelState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Get the flow listener from parent
        val flowListener = parentFragment as? PLYFlowListener

        request = arguments?.getParcelable(ARG_REQUEST)
        val presentation = arguments?.getParcelable<PLYPresentationBase.Loaded>(ARG_PRESENTATION)
        val restorationToken = arguments?.getString(ARG_VIEW_TOKEN)

        // Tied to the view lifecycle, so the build is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // For push container views, use the presentation directly to build the view
            presentationView = if (presentation != null) {
                // A CLIENT presentation builds no view here; it is handed to the flow manager and
                // presentationView stays null.
                if (presentation.type != PLYPresentationType.CLIENT) {
                    presentation.buildView(
                        requireContext(),
                        PLYPresentationDisplayMode.DEFAULT,
                        presentation.request,
                        restorationToken = restorationToken
                    )
                } else {
                    // Custom type is notified through callbacks and so not attached to the view
                    PLYFlowManager.requestCustomScreen(
                        view.id,
                        presentation,
                        flowListener
                    )
                    // Nothing is attached for a CLIENT presentation; the FrameLayout stays empty.
                    null
                }
            } else {
                // Without a loaded presentation, the parent listener resolves the request; with no
                // listener, presentationView stays null.
                flowListener?.onPresentationRequest(requireContext(), request)
            }
            // Apply any restored viewed-event state to the new view
            viewedEventState.applyTo(presentationView)
            presentationView?.let {
                (view as? FrameLayout)?.addView(it)
            }
        }
    }

    companion object {
        private const val ARG_REQUEST = "request"
        private const val ARG_PRESENTATION = "presentation"
        private const val ARG_VIEW_TOKEN = "viewToken"

        // Entry for a pushed step whose presentation is already loaded.
        fun newInstance(presentation: PLYPresentationBase.Loaded) = PLYFlowBasicFragment().apply {
            arguments = bundleOf(
                ARG_PRESENTATION to presentation,
                // A fresh view token, kept in the arguments so it survives recreation.
                ARG_VIEW_TOKEN to PLYPresentationRequest.newViewToken()
            )
        }

        // Entry that resolves the presentation from a request through the flow listener.
        internal fun newInstance(request: PLYPresentationRequest) = PLYFlowBasicFragment().apply {
            // Reuses the request's own view token rather than minting a new one.
            arguments = bundleOf(
                ARG_REQUEST to request,
                ARG_VIEW_TOKEN to request.viewToken
            )
        }
    }
}
