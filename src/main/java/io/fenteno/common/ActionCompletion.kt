package io.fenteno.common

import Ke.y_2

/**
 * Represents whether an action completed immediately or asynchronously.
 */
internal sealed class ActionCompletion {
    /**
     * Immediate is a singleton; Deferred carries the signal that reports completion later.
     */
    object Immediate : ActionCompletion()
    class Deferred(val signal: y_2) : ActionCompletion()
}
