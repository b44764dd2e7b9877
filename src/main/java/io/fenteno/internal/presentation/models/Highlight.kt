package io.fenteno.internal.presentation.models

import kotlinx.serialization.Serializable

/**
 * A part of a label's text shown with its own colour (or colours for light and dark mode).
 */
@Serializable
data class Highlight(
    val text: String? = null,
    val color: String? = null,
    val colors: Colors? = null,
) {
    /**
     * The light and dark colours take precedence; the single colour applies only when no Colors
     * object is set.
     */
    fun color(): String? = colors?.color() ?: color
}
