package io.fenteno.ext.presentation

import io.fenteno.models.PLYError
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import java.util.concurrent.atomic.AtomicReference

/**
 * One-shot handle to a presentation's terminal outcome.
 *
 * A terminal state already present when the session is created is
 * ignored; [await] resolves with the next terminal state and keeps
 * returning that same state afterwards.
 */
class PLYPresentationSession internal constructor(
    val presentation: PLYPresentationBase.Loaded,
) {
    /**
     * The state is captured once at construction. Comparing by identity lets await() skip a
     * terminal state that came from an earlier session, while still accepting an equal but new
     * instance.
     */
    private val staleTerminal: PLYPresentationState? =
        presentation.state.value.takeIf { it.isTerminal() }

    private val ownTerminal = AtomicReference<PLYPresentationState?>(null)

    private fun PLYPresentationState.isTerminal(): Boolean =
        this is PLYPresentationState.Dismissed || this is PLYPresentationState.Error

    /** Suspends until the presentation reaches a terminal state.
     *
     *  Resolves exactly once for this session. Returns the
     *  ``PLYPresentationOutcome`` of a Dismissed state and throws the
     *  ``PLYError`` of an Error state. */
    @Throws(PLYError::class)
    suspend fun await(): PLYPresentationOutcome {
        // A cached result short-circuits the wait, so later calls return immediately without
        // collecting the flow again.
        val terminal: PLYPresentationState = ownTerminal.get()
            ?: presentation.state
                .first { it.isTerminal() && it !== staleTerminal }
                .also { ownTerminal.compareAndSet(null, it) }
                .let { ownTerminal.get() ?: it }

        // The Error result is rethrown on every call, not only the first.
        return when (terminal) {
            is PLYPresentationState.Dismissed -> terminal.outcome
            is PLYPresentationState.Error -> throw terminal.error
            else -> throw PLYError.Unknown(
                IllegalStateException("await() resumed on a non-terminal state: $terminal"),
            )
        }
    }

    /** The presentation's state flow; replays the most recent state on subscribe. */
    val state: StateFlow<PLYPresentationState>
        get() = presentation.state
}
