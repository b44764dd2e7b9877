package io.fenteno.models

import io.fenteno.ext.PLYHeaderButtonAlignment
import io.fenteno.internal.presentation.models.Action
import io.fenteno.internal.presentation.models.Colors
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A button of the presentation header (the close button or the back button). Every field is
 * optional; [Presentation.headerButton] and [Presentation.backButton] fill the defaults.
 */
@Serializable
data class HeaderButton(
    @SerialName("is_visible")
    val isVisible: Boolean? = null,
    val alignment: PLYHeaderButtonAlignment? = null,
    val actions: List<Action>? = null,
    @SerialName("close_button_visible")
    val closeButtonVisible: Boolean? = null,
    @SerialName("close_button_colors")
    val closeButtonColors: Colors? = null,
)
