package io.fenteno.views.presentation.views

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import io.fenteno.internal.presentation.models.Lottie

/**
 * Plays a Lottie component's animation URL, repeating when the component says so and filling its
 * bounds (cropped) when it zooms to fill, else fitting inside them.
 */
internal class LottieView(
    override val context: Context,
    override val component: Lottie,
) : FentenoView<Lottie>(context, component) {

    override val componentView = LottieAnimationView(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        // Without a URL, nothing is configured or played.
        val url = component.animationUrl() ?: return
        // A null repeat counts as false. A repeat count of 0 plays the animation once.
        componentView.repeatCount = if (component.repeat == true) LottieDrawable.INFINITE else 0
        componentView.scaleType =
            if (component.zoomToFill == true) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        componentView.setAnimationFromUrl(url)
        componentView.playAnimation()
    }

    override fun onDestroy() {
        // Cancelling stops an infinitely repeating animation from running after the view is gone.
        componentView.cancelAnimation()
    }
}
