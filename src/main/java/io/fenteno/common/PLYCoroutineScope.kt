package io.fenteno.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * A scope owned by an SDK component: its coroutines run under [job] on the main thread, unless a
 * launch names another dispatcher, and uncaught exceptions are logged by
 * [coroutinesExceptionHandler] instead of crashing the app.
 */
internal interface PLYCoroutineScope : CoroutineScope {
    val job: Job

    /**
     * Rebuilt on each read around the same [job], so cancelling [job] cancels every coroutine
     * launched in the scope, whatever dispatcher it names.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main + coroutinesExceptionHandler
}

/**
 * The SDK-wide scope: a supervisor, so one failed coroutine does not cancel the others. Results
 * handed back to the app from it (callbacks, deferred values) arrive on the main thread.
 */
internal val fentenoScope: CoroutineScope =
    CoroutineScope(SupervisorJob() + Dispatchers.Main + coroutinesExceptionHandler)
