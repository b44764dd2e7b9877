/*
 * Builds a frame container whose child components are laid over one another. For each child, setup
 * builds its view with getComponentView inside a new container frame. It sizes the view from its
 * style width and height, which default to wrap content. It places the view by gravity taken from
 * the style's horizontal and vertical alignment. It then stretches the container over the whole
 * frame and records the child through addChild.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import io.fenteno.internal.presentation.models.Component
import io.fenteno.internal.presentation.models.Frame
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.presentation.views.PLYFrameLayout

/**
 * Layers its children on top of each other (the first at the bottom), each placed by its own
 * alignment.
 */
internal class FrameView(
    override val context: Context,
    override val component: Frame,
) : ContainerView<Frame>(context, component) {

    override val view = PLYFrameLayout(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        setIdentityTag("zstack")
        component.components().forEach { childComponent ->
            val container = PLYFrameLayout(context).apply { tag = "container" }
            // When getComponentView gives null, the child is skipped and the loop goes on with the
            // next one.
            val child = getComponentView(container, childComponent, properties) ?: return@forEach
            (child.componentView.parent as? ViewGroup)?.removeView(child.componentView)
            val style = childComponent.style()
            // The gravity is read by the container, which fills the frame, so each child is
            // aligned against the frame's full area.
            child.componentView.layoutParams = FrameLayout.LayoutParams(
                view.computeWidth(style.width, ViewGroup.LayoutParams.WRAP_CONTENT),
                view.computeHeight(style.height, ViewGroup.LayoutParams.WRAP_CONTENT),
                gravityOf(childComponent)
            )
            container.addView(child.componentView)
            // The container is added here, so it has a parent by the time addChild runs, and
            // addChild does not add it a second time.
            view.addView(
                container,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            addChild(child, container)
        }
    }

    /**
     * Example: hAlign "trailing" with vAlign "top" gives END or TOP. Any other or missing value
     * centres the child on that axis.
     */
    private fun gravityOf(component: Component): Int {
        val horizontal = when (component.style().hAlign) {
            "leading" -> Gravity.START
            "trailing" -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }
        val vertical = when (component.style().vAlign) {
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.CENTER_VERTICAL
        }
        return horizontal or vertical
    }
}
