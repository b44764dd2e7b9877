/*
 * Callbacks through which flow code asks its host to fetch a presentation for a request
 * (suspending, and possibly null), move to a next step by action id, report a loaded presentation,
 * close with a flag for all, and show a custom screen in a container view.
 */
package io.fenteno.views.flows

import android.content.Context
import io.fenteno.ext.PLYCustomScreen
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.PLYTransition

public interface PLYFlowListener {
    public suspend fun onPresentationRequest(context: Context, request: PLYPresentationRequest?): PLYPresentationView?
    public fun onNextStepRequest(actionId: String, isConditional: Boolean, transition: PLYTransition?)
    public fun onPresentationReady(presentation: PLYPresentationBase.Loaded)
    public fun onCloseRequested(all: Boolean)
    public fun onCustomScreenLoaded(containerViewId: Int, customScreen: PLYCustomScreen?, presentation: PLYPresentationBase.Loaded)
}
