package io.fenteno.common

import kotlinx.coroutines.CompletableDeferred

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationAction

/**
 * Action to execute along with the signal used to report its completion
 */
internal data class ExecutableAction(
    val action: PLYPresentationAction,
    val completion: CompletableDeferred<Unit> = CompletableDeferred()
) {

    /**
     * Mark the task completed
     */
    fun complete() {
        // Completing twice is a no-op, so complete and fail may race and only the first one wins.
        if (!completion.isCompleted) {
            PLYLogger.internalLog("Completing ${action.name} successfully", level = LogLevel.INFO)
            completion.complete(Unit)
        }
    }

    /**
     * Mark the task failed with a reason
     */
    fun fail(reason: String) {
        // Ignored once completed, so a failure never overrides an earlier success.
        if (!completion.isCompleted) {
            PLYLogger.internalLog("Completing ${action.name} with failure: $reason", level = LogLevel.ERROR)
            completion.completeExceptionally(ActionFailedException(reason = reason))
        }
    }
}
