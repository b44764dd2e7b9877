/*
 * Models a spacer decoded from data tagged "spacer"; a style size alone gives it both height and
 * width.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("spacer")
internal class Spacer : Component() {
    override fun hasHeight() = super.hasHeight() || style().size != null
    override fun hasWidth() = super.hasWidth() || style().size != null
}
