package io.fenteno.ext.presentation

import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlan

/**
 * Context of a presentation that reached a terminal state.
 *
 * Each field is optional and only set when relevant to how the
 * presentation ended.
 */
data class PLYPresentationOutcome internal constructor(
    /** The presentation that drove this outcome. */
    val presentation: PLYPresentationBase.Loaded? = null,
    /** The purchase result, on successful purchase. */
    val purchaseResult: PLYPurchaseResult? = null,
    /** The plan that was restored, on successful restore. */
    val plan: PLYPlan? = null,
    /** Why the UI was closed. */
    val closeReason: PLYCloseReason? = null,
    /** The error that caused the UI to shut down. */
    val error: PLYError? = null
)
