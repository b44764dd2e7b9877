/*
 * Modal container that reuses the bottom-sheet base, is always dismissible and sizes itself to 98%
 * of the screen height. Its factories store no transition, only the presentation or request and a
 * view token.
 */
package io.fenteno.views.flows.fragments

import androidx.core.os.bundleOf
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.presentation.PLYPresentationRequest

/**
 * A bottom-sheet modal presentation container. Extends [PLYFlowBottomSheetFragment]
 * with near-full-screen height (98%). Always dismissible.
 */
internal class PLYFlowModalFragment : PLYFlowBottomSheetFragment() {

    /**
     * Uses the same 0.98 factor as computeHeightPx.
     */
    override val defaultHeightRatio: Float = 0.98f

    override val isDismissible: Boolean = true

    // Modal renders at 98 % of the given screen height.
    override fun computeHeightPx(screenHeightPx: Int): Int = (screenHeightPx * 0.98f).toInt()

    internal companion object {
        fun newInstance(
            presentation: PLYPresentationBase.Loaded
        ): PLYFlowModalFragment = PLYFlowModalFragment().apply {
            // No "transition" key is written, so any transition read from these arguments is
            // absent.
            arguments = bundleOf(
                "presentation" to presentation,
                "viewToken" to PLYPresentationRequest.newViewToken(),
            )
        }

        fun newInstance(
            request: PLYPresentationRequest
        ): PLYFlowModalFragment = PLYFlowModalFragment().apply {
            arguments = bundleOf(
                "request" to request,
                "viewToken" to request.viewToken,
            )
        }
    }
}
