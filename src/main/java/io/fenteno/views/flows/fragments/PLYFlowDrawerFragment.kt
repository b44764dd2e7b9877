/*
 * Drawer container that reuses the bottom-sheet base with a 0.6 default height ratio and takes
 * dismissibility from the transition. Its factories match the dialog fragment's: a loaded
 * presentation gets a new view token, a request reuses its own token, and both store the
 * transition.
 */
package io.fenteno.views.flows.fragments

import androidx.core.os.bundleOf
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.models.PLYTransition

/**
 * A bottom-sheet drawer-style presentation container. Extends [PLYFlowBottomSheetFragment]
 * with a 60% default height ratio and dismissibility taken from the transition.
 * Dismissible by default.
 */
internal class PLYFlowDrawerFragment : PLYFlowBottomSheetFragment() {

    override val defaultHeightRatio: Float = 0.6f

    /**
     * The transition is read on first access, after the arguments have been set, and
     * dismissibility falls back to true when no transition is present.
     */
    override val isDismissible: Boolean by lazy { transition?.dismissible ?: true }

    internal companion object {
        fun newInstance(
            presentation: PLYPresentationBase.Loaded,
            transition: PLYTransition?
        ): PLYFlowDrawerFragment = PLYFlowDrawerFragment().apply {
            // Uses the same argument keys as PLYFlowDialogFragment's factories.
            arguments = bundleOf(
                "presentation" to presentation,
                "viewToken" to PLYPresentationRequest.newViewToken(),
                "transition" to transition,
            )
        }

        fun newInstance(
            request: PLYPresentationRequest,
            transition: PLYTransition?
        ): PLYFlowDrawerFragment = PLYFlowDrawerFragment().apply {
            arguments = bundleOf(
                "request" to request,
                "viewToken" to request.viewToken,
                "transition" to transition,
            )
        }
    }
}
