package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The page dots of a carousel: the colour of the current page's dot and of the others.
 */
@Serializable
data class PageControl(
    @SerialName("active_color")
    val activeColor: String? = null,
    @SerialName("active_colors")
    val activeColors: Colors? = null,
    val color: String? = null,
    val colors: Colors? = null,
) {
    /**
     * The light and dark colours take precedence over the single active colour.
     */
    fun activeColor(): String? = activeColors?.color() ?: activeColor

    /**
     * The dots of the other pages follow the same precedence.
     */
    fun color(): String? = colors?.color() ?: color
}
