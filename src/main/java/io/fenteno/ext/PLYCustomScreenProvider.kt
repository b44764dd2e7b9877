package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationBase

/**
 * Set by the app to draw the CLIENT steps of a flow itself.
 */
public fun interface PLYCustomScreenProvider {
    /**
     * Called when a CLIENT step of a flow is shown; a null result leaves the step's container empty.
     */
    public fun onCustomScreenRequested(presentation: PLYPresentationBase.Loaded): PLYCustomScreen?
}
