/*
 * Defines a serializable component, tagged "loader" when serialized, whose default style falls
 * back to a 12 by 12 size.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("loader")
internal class Loader : Component() {
    override fun defaultStyle(): Style {
        val style = super.defaultStyle()
        // Applies only when the inherited style sets none of the four size bounds; any single
        // bound leaves the size unchanged.
        if (style.width == null && style.maxWidth == null && style.height == null && style.maxHeight == null) {
            style.width = "12"
            style.height = "12"
        }
        return style
    }
}
