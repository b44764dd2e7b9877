package io.fenteno.views.presentation.containers

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import io.fenteno.internal.presentation.models.Carousel
import io.fenteno.views.getComponentView
import io.fenteno.views.getProperDimensions
import io.fenteno.views.presentation.views.PLYFrameLayout
import io.fenteno.views.px
import kotlin.math.roundToInt

/**
 * Shows its children as tiles in a horizontal row that scrolls: each tile takes the carousel's
 * tile width (a share of the screen width, all of it by default), with the given space between
 * tiles.
 */
internal class CarouselView(
    override val context: Context,
    override val component: Carousel,
) : ContainerView<Carousel>(context, component) {

    override val view = HorizontalScrollView(context)

    private val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        setIdentityTag("carousel")
        view.isHorizontalScrollBarEnabled = false
        view.addView(row, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val screenWidth = context.resources.displayMetrics.widthPixels
        val tileWidth = view.getProperDimensions(component.tileWidth ?: "100%", screenWidth)
            .takeIf { it > 0 } ?: screenWidth
        val space = component.spaceBetweenTiles?.toFloat()?.px?.roundToInt() ?: 0
        component.components().forEachIndexed { index, childComponent ->
            val container = PLYFrameLayout(context).apply { tag = "container" }
            val child = getComponentView(container, childComponent, properties) ?: return@forEachIndexed
            (child.componentView.parent as? ViewGroup)?.removeView(child.componentView)
            container.addView(
                child.componentView,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            row.addView(
                container,
                LinearLayout.LayoutParams(tileWidth, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    if (index > 0) marginStart = space
                }
            )
            addChild(child, container)
        }
    }
}
