package io.fenteno.views.flows

import io.fenteno.ext.presentation.PLYPresentationBase

/**
 * Implemented by containers that can host pushed flow steps.
 */
internal interface PLYPushableContainer {

    /**
     * Whether this container can be dismissed by the user.
     */
    val isDismissible: Boolean

    /**
     * Number of steps this container has pushed locally.
     */
    val pushedStepCount: Int

    /**
     * Push a loaded presentation onto this container.
     */
    fun pushStep(presentation: PLYPresentationBase.Loaded)

    /**
     * A step was popped at runtime. The container should unwind one pushed
     * step if it has one. Returns true if an entry was consumed.
     */
    fun popPushedStep(): Boolean
}
