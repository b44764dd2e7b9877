package io.fenteno.views.flows.fragments

import android.os.Bundle
import io.fenteno.views.presentation.PLYPresentationView

/**
 * Remembers whether the Viewed event has already been emitted so a recreated
 * fragment (e.g. after config-change) does not emit a duplicate.
 */
internal class ViewedEventState {

    /**
     * Only ever goes from false to true; nothing in this class resets it.
     */
    private var emitted: Boolean = false

    fun restore(savedInstanceState: Bundle?) {
        // A missing bundle or missing key leaves the flag unchanged.
        if (savedInstanceState?.getBoolean(KEY_VIEWED_EMITTED) == true) {
            emitted = true
        }
    }

    fun applyTo(presentationView: PLYPresentationView?) {
        // Only sets the flag on the view, never clears it, so a view that already emitted stays
        // marked.
        if (emitted) {
            presentationView?.hasEmittedViewedEvent = true
        }
    }

    /**
     * Persists the emitted flag. Reads the live [presentationView] state at save
     * time so we always capture the latest value.
     */
    fun save(outState: Bundle, presentationView: PLYPresentationView?) {
        // Once true, the flag stays true even when the view is null or reports false.
        emitted = emitted || (presentationView?.hasEmittedViewedEvent == true)
        outState.putBoolean(KEY_VIEWED_EMITTED, emitted)
    }

    private companion object {
        private const val KEY_VIEWED_EMITTED = "ply_viewed_event_emitted"
    }
}
