/*
 * Shows the Loader component as an indeterminate ProgressBar; setup runs the base setup first and
 * then tints the spinner with the style colour.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.content.res.ColorStateList
import android.view.ViewGroup
import android.widget.ProgressBar
import io.fenteno.internal.presentation.models.Loader
import io.fenteno.views.toColorOrNull

/**
 * An indeterminate progress indicator in the style's colour.
 */
internal class LoaderView(
    override val context: Context,
    override val component: Loader,
) : FentenoView<Loader>(context, component) {

    override val componentView = ProgressBar(context).apply { isIndeterminate = true }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // When no colour comes back, the tint is left alone and the platform's default tint stays.
        component.style().color().toColorOrNull()?.let {
            componentView.indeterminateTintList = ColorStateList.valueOf(it)
        }
    }
}
