package io.fenteno.views

import androidx.fragment.app.FragmentTransaction
import io.fenteno.R
import io.fenteno.views.presentation.models.PLYTransitionType

/**
 * Sets the enter/exit/pop animations of a flow step shown with [transitionType].
 *
 * Pushed steps, and a drawer opening over a drawer ([fromDrawer]), slide in from the right and
 * back out to the right. Modals and drawers leave by sliding down (their sheet enters on its own);
 * popins fade. Full screen steps slide like pushed ones; without a type no animation is set.
 */
internal fun FragmentTransaction.setTransitionAnimation(
    transitionType: PLYTransitionType?,
    fromDrawer: Boolean
): FragmentTransaction = when {
    // fromDrawer is tested first, so a drawer opened over a drawer slides sideways whatever its
    // own type.
    fromDrawer || transitionType == PLYTransitionType.PUSH ||
        transitionType == PLYTransitionType.FULLSCREEN -> setCustomAnimations(
        R.anim.ply_slide_from_right,
        R.anim.ply_slide_out_to_left,
        R.anim.ply_slide_from_left,
        R.anim.ply_slide_out_to_right
    )
    transitionType == PLYTransitionType.MODAL || transitionType == PLYTransitionType.DRAWER ->
        setCustomAnimations(0, 0, 0, R.anim.ply_slide_out_bottom)
    transitionType == PLYTransitionType.POPIN ->
        setCustomAnimations(android.R.anim.fade_in, 0, 0, android.R.anim.fade_out)
    else -> this
}
