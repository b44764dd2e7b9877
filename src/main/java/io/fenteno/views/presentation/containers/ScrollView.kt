/*
 * Puts a single child component, wrapped in a container, inside a platform scroll view that is
 * horizontal or vertical according to the scroll component's direction. The child fills the cross
 * axis and wraps its content along the scrolling axis, so it can grow past the viewport and be
 * scrolled.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import io.fenteno.ext.Direction
import io.fenteno.internal.presentation.models.Scroll
import io.fenteno.views.getComponentView
import io.fenteno.views.presentation.views.PLYFrameLayout

/**
 * Scrolls its one child vertically, or horizontally when the scroll's direction says so.
 */
internal class ScrollView(
    override val context: Context,
    override val component: Scroll,
) : ContainerView<Scroll>(context, component) {

    /**
     * Both platform scroll views extend FrameLayout, which lets one property hold either of them.
     */
    override val view: FrameLayout =
        if (component.direction == Direction.horizontal) HorizontalScrollView(context)
        else android.widget.ScrollView(context)

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        setIdentityTag("scroll")
        // With no child, or no view built for it, the scroll stays empty and addChild is never
        // called.
        val childComponent = component.child ?: return
        val container = PLYFrameLayout(context).apply { tag = "container" }
        val child = getComponentView(container, childComponent, properties) ?: return
        (child.componentView.parent as? ViewGroup)?.removeView(child.componentView)
        val horizontal = component.direction == Direction.horizontal
        container.addView(
            child.componentView,
            FrameLayout.LayoutParams(
                if (horizontal) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
                if (horizontal) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        // The container is added before addChild so it is not added twice; platform scroll views
        // accept only one direct child.
        view.addView(container)
        addChild(child, container)
    }
}
