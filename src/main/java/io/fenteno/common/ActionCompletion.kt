package io.fenteno.common

import kotlinx.coroutines.CompletableDeferred

/**
 * Represents whether an action completed immediately or asynchronously.
 */
internal sealed class ActionCompletion {
    /**
     * Immediate is a singleton; Deferred carries the signal that reports completion later.
     */
    object Immediate : ActionCompletion()
    class Deferred(val signal: CompletableDeferred<Unit>) : ActionCompletion()
}
