/*
 * Builds the Spacer component as an empty View whose minimum width and height both equal the style
 * size, converted with px and rounded.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.fenteno.internal.presentation.models.Spacer
import io.fenteno.views.px
import kotlin.math.roundToInt

/**
 * Empty space: at least the style's size in both directions.
 */
internal class SpacerView(
    override val context: Context,
    override val component: Spacer,
) : FentenoView<Spacer>(context, component) {

    override val componentView = View(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // A missing or non-numeric size returns early and leaves the minimums at zero.
        val size = component.style().size?.toFloatOrNull()?.px?.roundToInt() ?: return
        componentView.minimumWidth = size
        componentView.minimumHeight = size
    }
}
