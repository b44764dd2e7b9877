package io.fenteno.views.presentation.views

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import io.fenteno.internal.presentation.models.Separator
import io.fenteno.views.px
import io.fenteno.views.toColorOrNull
import kotlin.math.roundToInt

/**
 * A line of the style's colour and thickness (1 point by default), horizontal unless the separator
 * says otherwise.
 */
internal class SeparatorView(
    override val context: Context,
    override val component: Separator,
) : FentenoView<Separator>(context, component) {

    // Measured to its thickness (its minimum size) and across the space offered: a plain View given
    // WRAP_CONTENT by the stack would take all that space.
    override val componentView = object : View(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // A null orientation counts as horizontal.
            val vertical = component.isHorizontal == false
            // Along the thickness axis, resolveSize keeps the minimum unless the parent offers
            // less. Across the line, getDefaultSize takes the offered size, falling back to the
            // minimum only when the parent gives no size.
            setMeasuredDimension(
                if (vertical) resolveSize(minimumWidth, widthMeasureSpec) else getDefaultSize(minimumWidth, widthMeasureSpec),
                if (vertical) getDefaultSize(minimumHeight, heightMeasureSpec) else resolveSize(minimumHeight, heightMeasureSpec),
            )
        }
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        val style = component.style()
        // The thickness in points is converted to pixels, rounded, and kept at least 1 pixel, so a
        // thin line such as 0.3 points never rounds away to nothing.
        val thickness = (style.thickness ?: 1f).px.roundToInt().coerceAtLeast(1)
        componentView.setBackgroundColor(style.color().toColorOrNull() ?: Color.LTGRAY)
        if (component.isHorizontal == false) {
            componentView.layoutParams = ViewGroup.LayoutParams(thickness, ViewGroup.LayoutParams.MATCH_PARENT)
            // The minimum is mirrored here because onMeasure reads the thickness from it.
            componentView.minimumWidth = thickness
        } else {
            componentView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thickness)
            componentView.minimumHeight = thickness
        }
    }
}
