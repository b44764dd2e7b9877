/*
 * Displays one image component. After the base styling, setup sets the scaling from the content
 * mode, picks a URL and enqueues an asynchronous load through the SDK's image loader, whose result
 * lands in componentView. The returned request is kept so that onDestroy can dispose of it.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.view.ViewGroup
import coil3.request.Disposable
import coil3.request.ImageRequest
import coil3.request.target
import io.fenteno.ext.ComponentState
import io.fenteno.internal.presentation.models.Image
import io.fenteno.views.CoilImageLoader

/**
 * Loads an image component's URL (its selected URL in the selected state) through the SDK's image
 * loader into a [PLYImageView], scaled by the component's content mode.
 */
internal class ImageView(
    override val context: Context,
    override val component: Image,
) : FentenoView<Image>(context, component) {

    override val componentView = PLYImageView(context)

    private var request: Disposable? = null

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        componentView.adjustViewBounds = true
        // The component's own content mode takes precedence over the style's. "fill" crops the
        // image to cover the view, "stretch" scales it without keeping its proportions, and any
        // other value fits the whole image inside the view.
        componentView.scaleType = when (component.contentMode ?: component.style().contentMode) {
            "fill" -> android.widget.ImageView.ScaleType.CENTER_CROP
            "stretch" -> android.widget.ImageView.ScaleType.FIT_XY
            else -> android.widget.ImageView.ScaleType.FIT_CENTER
        }
        // The selected URL is used only in the selected state and falls back to the plain URL when
        // absent. With neither URL, nothing is loaded and request stays null.
        val url = (if (component.state == ComponentState.selected) component.imageUrlSelected() else null)
            ?: component.imageUrl()
            ?: return
        request = CoilImageLoader.get(context).enqueue(
            ImageRequest.Builder(context)
                .data(url)
                .target(componentView)
                .build()
        )
    }

    override fun onDestroy() {
        // Disposing cancels a load that is still in flight.
        request?.dispose()
        request = null
    }
}
