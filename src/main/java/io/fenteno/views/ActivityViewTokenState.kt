package io.fenteno.views

import android.os.Bundle

import io.fenteno.models.presentation.PLYPresentationRequest

private const val VIEW_TOKEN_SAVED_STATE_KEY = "ply_activity_view_token"

/**
 * Render-session token for an Activity instance.
 *
 * The token is kept in the saved instance state, so the same Activity reuses it across
 * recreation and process-death restore.
 */
internal object ActivityViewTokenState {
    /**
     * A missing bundle or key yields a fresh token, so only a first launch gets a new one.
     */
    fun restore(savedInstanceState: Bundle?): String =
        savedInstanceState?.getString(VIEW_TOKEN_SAVED_STATE_KEY)
            ?: PLYPresentationRequest.newViewToken()

    /**
     * Must be called from onSaveInstanceState, or restore cannot find the token and issues a new
     * one.
     */
    fun save(outState: Bundle, viewToken: String) {
        outState.putString(VIEW_TOKEN_SAVED_STATE_KEY, viewToken)
    }
}
