package io.fenteno.views.flows

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.fenteno.R
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.views.flows.fragments.PLYFlowBasicFragment
import io.fenteno.views.flows.fragments.PLYFlowBottomSheetFragment
import io.fenteno.views.flows.fragments.PLYFlowDialogFragment
import io.fenteno.views.flows.fragments.PLYFlowParentFragment

/**
 * Shared push/back/dismiss machinery for flow containers that can host pushed step fragments.
 */
internal class PushableContainerDelegate(private val fragment: Fragment) {

    fun getPushedStepCount(): Int =
        fragment.childFragmentManager.backStackEntryCount

    fun pushStep(presentation: PLYPresentationBase.Loaded) {
        val pushedFragment = PLYFlowBasicFragment.newInstance(presentation)

        fragment.childFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.ply_slide_from_right,
                R.anim.ply_slide_out_to_left,
                R.anim.ply_slide_from_left,
                R.anim.ply_slide_out_to_right
            )
            .add(R.id.ply_push_container, pushedFragment)
            .addToBackStack("pushed_${presentation.flow?.stepId ?: System.currentTimeMillis()}")
            .commit()
    }

    /**
     * Pops one level of pushed steps; returns true if a step was popped, false if the
     * container's back stack was already empty.
     */
    fun popPushedStep(): Boolean {
        if (getPushedStepCount() == 0) return false
        // Pops synchronously so the count reflects the pop as soon as this returns.
        fragment.childFragmentManager.popBackStackImmediate()
        return true
    }

    fun dismissContainer() {
        // Does nothing once the fragment has left its host; when state is already saved, the
        // dismissal is deferred and re-run later instead of committing now.
        if (!fragment.isActiveInHost() || fragment.deferIfStateSaved { dismissContainer() }) return

        // Remove total_steps worth of backstack (current + pushed)
        val pushedCount = getPushedStepCount()
        // The container's own step plus each pushed step counts toward the flow's steps; with two
        // pushed steps, three are popped.
        PLYFlowManager.popSteps(pushedCount + 1)

        // Pop the pushed fragment transactions from childFragmentManager
        if (pushedCount > 0 && !fragment.childFragmentManager.isStateSaved) {
            fragment.childFragmentManager.popBackStack(
                null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }

        // If there's a parentFragment child FragmentManager with entries, pop it
        val parentChildFm = fragment.parentFragment?.childFragmentManager
        // When the parent has its own back stack, popping one entry from it closes this container,
        // so the close request below is skipped.
        if (parentChildFm != null && parentChildFm.backStackEntryCount > 0) {
            parentChildFm.popBackStackImmediate()
            return
        }

        // Otherwise ask the parent listener to close
        (fragment.parentFragment as? PLYFlowListener)?.onCloseRequested(false)
    }

    /**
     * The flow listener visible to this container: the direct `parentFragment` first,
     * then the first [PLYFlowParentFragment] among the activity's fragments as a fallback.
     */
    fun findFlowListener(): PLYFlowListener? =
        (fragment.parentFragment as? PLYFlowListener) ?: fragment.activity?.supportFragmentManager
            ?.fragments
            ?.filterIsInstance<PLYFlowParentFragment>()
            ?.firstOrNull()

    /**
     * True when a bottom-sheet or dialog container other than this one already lives in
     * the parent fragment's [childFragmentManager][Fragment.getChildFragmentManager].
     */
    fun hasExistingScrim(): Boolean {
        val fragments = fragment.parentFragment?.childFragmentManager?.fragments
            ?: return false
        if (fragments.isEmpty()) return false
        // Identity comparison leaves this container out, so only another bottom sheet or dialog
        // counts.
        return fragments.any { it !== fragment
            && (it is PLYFlowBottomSheetFragment || it is PLYFlowDialogFragment) }
    }
}
