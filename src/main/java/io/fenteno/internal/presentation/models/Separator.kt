/*
 * Models a separator decoded from data tagged "separator"; is_horizontal stays null when absent.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("separator")
internal data class Separator(
    @SerialName("is_horizontal") val isHorizontal: Boolean? = null,
) : Component() {
    /**
     * Thickness counts for both axes, and isHorizontal is not consulted.
     */
    override fun hasHeight() = super.hasHeight() || (style().thickness != null)
    override fun hasWidth() = super.hasWidth() || (style().thickness != null)
}
