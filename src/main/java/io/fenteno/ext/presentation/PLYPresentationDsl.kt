package io.fenteno.ext.presentation

import android.content.Context
import io.fenteno.common.fentenoScope
import io.fenteno.common.toPLYError
import io.fenteno.ext.PLYLogger
import io.fenteno.managers.presentation.PLYPresentationPreloader
import io.fenteno.models.PLYError
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * DSL sugar around [PLYPresentationBase]: a top-level builder function plus
 * extensions that fetch, load and display a prepared presentation. Failures
 * are surfaced as `PLYError`.
 */

/**
 * Create a pre-configured presentation reference.
 *
 *     val ref = PLYPresentationBase { campaign("home_upsell"); placement("home") }
 *     ref.display(context)
 */
fun PLYPresentationBase(block: PLYPresentationBase.Builder.() -> Unit): PLYPresentationBase.Prepared {
    val builder = PLYPresentationBase.builder()
    builder.block()
    return builder.build()
}

/**
 * Fetch + display as a suspend op. Throws `PLYError` on failure.
 * Returns the `Loaded` handle when the presentation was successfully
 * displayed.
 *
 *     try {
 *         val presentation = prepared.display(context)
 *     } catch (e: PLYError) {
 *         // Handle presentation error
 *     }
 */
suspend fun PLYPresentationBase.Prepared.display(
    context: Context,
    transition: PLYTransition? = null,
    callback: ((PLYPresentationOutcome) -> Unit)? = null,
): PLYPresentationBase.Loaded {
    // A null callback leaves any dismissal handler already set on this Prepared in place.
    if (callback != null) {
        this.onDismissed = callback
    }
    var loaded: PLYPresentationBase.Loaded? = null
    try {
        loaded = PLYPresentationPreloader.fetchAndLoad(this)
        loaded.displayInternal(context, transition)
        // Mirroring starts only after displayInternal returns, so a Prepared observer sees no
        // terminal state emitted before this point.
        mirrorTerminalStateOf(loaded)
        return loaded
    } catch (e: CancellationException) {
        // Never translate cancellation into PLYError.
        throw e
    } catch (t: Throwable) {
        // The Prepared emits Error before the PLYError is rethrown, so observers see it before the
        // caller's catch runs.
        val error = t.toPLYError()
        this.emitState(PLYPresentationState.Error(error))
        // `loaded` may have been assigned before displayInternal threw;
        // its observers should see the Error too.
        loaded?.emitState(PLYPresentationState.Error(error))
        throw error
    }
}

// Single slot for the job that mirrors a Loaded's terminal states onto its
// Prepared. Launching a new mirror cancels the previous one.
@Volatile
private var stateMirrorJob: Job? = null

/**
 * Bind the freshly-loaded [Loaded]'s terminal [PLYPresentationState] to
 * the `Prepared`'s state so observers reading through `Prepared.state`
 * stay in sync.
 *
 * Replaces any previous mirror job. The forwarded states are the inner
 * Loaded's terminal emissions (Displayed / Dismissed / Error).
 */
private fun PLYPresentationBase.Prepared.mirrorTerminalStateOf(loaded: PLYPresentationBase.Loaded) {
    // Only one mirror runs at a time across all Prepared instances, because the slot is
    // file-level; displaying a second presentation stops mirroring for the first.
    stateMirrorJob?.cancel()
    val newJob = fentenoScope.launch {
        loaded.state.collect { currentState ->
            when (currentState) {
                PLYPresentationState.Displayed,
                is PLYPresentationState.Dismissed,
                is PLYPresentationState.Error -> this@mirrorTerminalStateOf.emitState(currentState)

                // The when is exhaustive over the states, so a new state must be placed in one of
                // these branches.
                PLYPresentationState.Idle,
                PLYPresentationState.Loading,
                PLYPresentationState.Loaded -> {
                    // Pre-display states are internal to the Loaded's
                    // own lifecycle — don't forward them to the outer.
                }
            }
            // Displayed is forwarded but keeps the collector alive; only Dismissed or Error ends
            // it. Without this, collecting a StateFlow-like state would never finish.
            if (currentState is PLYPresentationState.Dismissed ||
                currentState is PLYPresentationState.Error
            ) {
                // Terminal state reached: stop mirroring.
                this@launch.cancel()
            }
        }
    }
    stateMirrorJob = newJob
    // Clear the slot when this job completes, unless a newer mirror
    // has already replaced it.
    newJob.invokeOnCompletion {
        // The identity check keeps a finished older job from clearing a newer mirror that replaced
        // it while it was completing.
        if (stateMirrorJob === newJob) stateMirrorJob = null
    }
}

/**
 * Silently fetch + load into memory.
 *
 *     val result = prepared.preload()
 */
suspend fun PLYPresentationBase.Prepared.preload(): PLYPresentationBase.Loaded {
    return PLYPresentationPreloader.fetchAndLoad(this)
}

// Each call launches an independent coroutine without per-prepared
// deduplication; concurrent calls on the same Prepared each run their own
// fetchAndLoad.
fun PLYPresentationBase.Prepared.display(
    context: Context,
    transition: PLYTransition? = null,
    presentation: ((PLYPresentationBase.Loaded) -> Unit)? = null,
    callback: (PLYPresentationOutcome) -> Unit,
) {
    // Route every dismissal path through the outcome callback.
    this.onDismissed = callback

    // Runs in fentenoScope, not the caller's scope, so the caller's cancellation does not stop
    // this work.
    fentenoScope.launch {
        // Declared outside the try so the failure outcome can carry it.
        var loaded: PLYPresentationBase.Loaded? = null
        try {
            loaded = PLYPresentationPreloader.fetchAndLoad(this@display)
            // The presentation callback gets the handle before it is shown, so a caller can
            // observe its state from the start.
            presentation?.invoke(loaded)
            loaded.displayInternal(context, transition)
            // Mirror terminal emissions onto the outer Prepared so
            // long-lived observers see Dismissed / Error too.
            this@display.mirrorTerminalStateOf(loaded)
        } catch (e: CancellationException) {
            // Never swallow cancellation.
            throw e
        } catch (t: Throwable) {
            // Emit Error before resolving the callbacks.
            val error = t.toPLYError()
            // Error is emitted before the logger and callbacks run, so observers see it first.
            this@display.emitState(PLYPresentationState.Error(error))
            // Forward the Error onto the inner `loaded` too when fetch
            // succeeded but a later step threw.
            loaded?.emitState(PLYPresentationState.Error(error))

            // Surface the failure through the log, `onPresented` and the
            // outcome callback.
            PLYLogger.e("Prepared.display(callback) failed: ${t.message}", t)
            // onPresented receives no presentation on failure, only the error.
            this@display.onPresented?.invoke(null, error)
            // loaded is non-null here only when the fetch succeeded and a later step threw.
            callback(PLYPresentationOutcome(loaded, null, null, error = error))
        }
    }
}

/**
 * Silently fetch + load into memory, reporting the result through a
 * callback. Returns the fully hydrated `Loaded` handle so the caller can
 * observe state or display it later.
 *
 *     prepared.preload { presentation, error ->
 *         if (error != null) return@preload
 *         // Presentation loaded successfully
 *     }
 */
fun PLYPresentationBase.Prepared.preload(callback: (PLYPresentationBase.Loaded?, PLYError?) -> Unit) {
    fentenoScope.launch {
        val loaded: PLYPresentationBase.Loaded
        try {
            // With val and a return in the catch, the success callback can never run after a
            // failure.
            loaded = PLYPresentationPreloader.fetchAndLoad(this@preload)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Surface the typed PLYError, not a plain Throwable.
            callback(null, t.toPLYError())
            return@launch
        }
        // The callback is outside the try, so an exception it throws is not reported back as a
        // load error.
        callback(loaded, null)
    }
}
