package io.fenteno.views.presentation.views

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import io.fenteno.internal.presentation.models.Lottie

/**
 * Holds the place of a Lottie animation: no animation runtime is part of the build, so the view
 * keeps the component's size and style and shows no frames.
 */
internal class LottieView(
    override val context: Context,
    override val component: Lottie,
) : FentenoView<Lottie>(context, component) {

    override val componentView = FrameLayout(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        componentView.contentDescription = component.animationUrl()
    }
}
