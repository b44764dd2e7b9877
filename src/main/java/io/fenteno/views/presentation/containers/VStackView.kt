/*
 * Lays out a Stack component's children top to bottom in a vertical linear layout, wrapping each
 * child view in its own frame container tagged "container". setup applies the stack's size limits,
 * orientation and gravity and then, only when the layout has no views yet, posts a rebuild that
 * clears old children and calls displayChildren. displayChildren sets the gap dividers, builds
 * each child, sizes its container and the child inside it, and posts a second pass that recomputes
 * container heights and weights after the first layout. applyDimensionsConstraints then applies
 * proportion, max and min sizes per container. Both passes pair containers with children by index,
 * so the container order and the children list must stay aligned.
 */
package io.fenteno.views.presentation.containers

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ShapeDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.children
import io.fenteno.common.deviceType
import io.fenteno.internal.presentation.models.Component
import io.fenteno.internal.presentation.models.Image
import io.fenteno.internal.presentation.models.Stack
import io.fenteno.views.computeHeight
import io.fenteno.views.computeWidth
import io.fenteno.views.getComponentView
import io.fenteno.views.getProperDimensions
import io.fenteno.views.isRightToLeft
import io.fenteno.views.px
import io.fenteno.views.presentation.views.PLYFrameLayout
import io.fenteno.views.presentation.views.PLYStackLayout
import io.fenteno.views.presentation.views.FentenoView
import kotlin.math.abs
import kotlin.math.roundToInt

internal class VStackView(
    override val context: Context,
    override val component: Stack
) : ContainerView<Stack>(context, component) {

    /**
     * Vertical linear layout holding one frame container per built child; setup and
     * displayChildren configure its orientation, gravity and dividers.
     */
    override val view = PLYStackLayout(context)

    /**
     * Sizes the container inside the stack and the child inside the container. With
     * "fill_equally", for example, the container gets height 0 and weight 1 and the child fills
     * it.
     */
    private fun adjustLayoutParams(
        childComponent: Component,
        child: FentenoView<out Component>,
        container: FrameLayout,
        numberOfChildWithoutHeight: Int
    ) {
        val style = childComponent.style()
        val takeRemainingHeight =
            shouldTakeRemainingSpaceVertically(child, childComponent, numberOfChildWithoutHeight)
        val gravity = getGravityOfComponent(childComponent)

        // Gravity is passed to the child's frame params only when the child sets an alignment;
        // otherwise plain frame params are used.
        val needToInnerGravity = style.hAlign != null || style.vAlign != null

        // Height 0 with weight 1 makes the linear layout share leftover space among such children;
        // other children get a height from their style.
        val childHeight = when {
            takeRemainingHeight -> 0
            else -> container.computeHeight(style.height)
        }
        // The container always spans the stack's width; horizontal placement happens inside it
        // through the child's frame gravity.
        container.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            childHeight,
            if (takeRemainingHeight) 1f else 0f
        ).apply {
            // Vertical margins go on the container, while horizontal margins are set on the child
            // in the posted block below.
            topMargin = style.marginTop?.px?.roundToInt() ?: 0
            bottomMargin = style.marginBottom?.px?.roundToInt() ?: 0
            this.gravity = gravity
        }

        // A child with a horizontal alignment wraps its content so the gravity has room to move
        // it; otherwise it fills the container.
        val defaultWidth =
            if (style.hAlign != null) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT
        val childWidth = style.width?.let { container.computeWidth(it, defaultWidth) } ?: defaultWidth
        val childFrameHeight = childFrameHeight(container, childComponent)
        val layoutGravity = if (needToInnerGravity) gravity else null
        child.componentView.layoutParams = layoutGravity?.let {
            FrameLayout.LayoutParams(
                childWidth,
                childFrameHeight,
                it
            )
        }
            ?: FrameLayout.LayoutParams(childWidth, childFrameHeight)

        // Runs after the container is attached and laid out, overwriting the child's height set
        // above, so computeHeight can use measured sizes.
        container.post {
            child.componentView.run {
                val lp = this.layoutParams as FrameLayout.LayoutParams
                lp.height = when {
                    takeRemainingHeight || component.distribution == "fill_equally" -> {
                        ViewGroup.LayoutParams.MATCH_PARENT
                    }

                    else -> child.componentView.computeHeight(style.height)
                }
                lp.marginStart = style.marginLeft?.px?.roundToInt() ?: 0
                lp.marginEnd = style.marginRight?.px?.roundToInt() ?: 0

                this@run.layoutParams = lp
            }
        }
    }

    /**
     * With "fill_equally" the child always fills its container; otherwise its styled height is
     * resolved with MATCH_PARENT as the fallback.
     */
    private fun childFrameHeight(container: FrameLayout, child: Component): Int {
        if (component.distribution == "fill_equally") {
            return ViewGroup.LayoutParams.MATCH_PARENT
        }
        return container.computeHeight(
            value = child.style().height,
            fallback = ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Picks out the wrappers created in displayChildren by their tag, in layout order. Dividers
     * are drawn, not added as views, so they don't shift the indices.
     */
    private fun componentContainers(): List<FrameLayout> = view
        .children
        .filterIsInstance<FrameLayout>()
        .filter { it.tag == "container" }
        .toList()

    private fun displayChildren(component: Stack) {

        // The gap becomes a transparent divider of that height shown only between children, so
        // three children get two gaps and none at the ends.
        val spacing = component.gap?.px?.roundToInt() ?: 0
        if (spacing > 0) {
            view.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            val shape = ShapeDrawable().apply {
                intrinsicWidth = 0
                intrinsicHeight = spacing
                paint.color = Color.TRANSPARENT
            }
            view.dividerDrawable = shape
        } else {
            // Clears any earlier divider so a stack rebuilt without a gap keeps no old spacing.
            view.showDividers = LinearLayout.SHOW_DIVIDER_NONE
            view.dividerDrawable = null
        }

        component.components().forEachIndexed { _, childComponent ->
            val container = PLYFrameLayout(context).apply {
                id = View.generateViewId()
                tag = "container"
            }
            // When no view can be built for a component, it is skipped and its container is never
            // passed to addChild.
            val child = getComponentView(
                container,
                childComponent,
                properties
            ) ?: return@forEachIndexed
            if (child.componentView.id == View.NO_ID) {
                child.componentView.id = View.generateViewId()
            }

            // On TV, non-image children may draw outside their container's bounds.
            if (context.deviceType == "TV" && childComponent !is Image) {
                container.clipChildren = false
            }
            val childView = child.componentView
            // Remove the child view from its current parent
            val parent = childView.parent as? ViewGroup
            parent?.removeView(childView)

            // addView throws if the view still has another parent, which is why it is detached
            // first.
            container.addView(childView)
            addChild(child, container)

            val numberOfChildWithoutHeight = component.components().count { !it.hasHeight() }
            adjustLayoutParams(childComponent, child, container, numberOfChildWithoutHeight)
        }

        // Second pass after the first layout. It recomputes each container's height and weight, so
        // that computeHeight can use measured sizes. Containers are matched by index to the
        // children that were built, whose components they hold.
        view.post {
            val containers = componentContainers()
            val numberOfChildWithoutHeight = component.components().count { !it.hasHeight() }
            children.forEachIndexed { index, child ->
                val childComponent = child.component
                val childView = containers.getOrNull(index) ?: return@forEachIndexed

                // The cast holds because adjustLayoutParams gave every container linear layout
                // params.
                val layoutParams = childView.layoutParams as LinearLayout.LayoutParams
                val takeRemainingHeight = shouldTakeRemainingSpaceVertically(
                    child,
                    childComponent,
                    numberOfChildWithoutHeight
                )
                if (!takeRemainingHeight) {
                    layoutParams.height =
                        childView.computeHeight(childComponent.style().height)
                    layoutParams.weight = 0f
                } else {
                    layoutParams.height = 0
                    layoutParams.weight = 1f
                }
                childView.layoutParams = layoutParams
            }
        }
    }

    /**
     * A missing or unknown alignment centres on that axis, and "center" and "middle" are equal.
     * For example, hAlign "trailing" with no vAlign gives END or CENTER_VERTICAL.
     */
    private fun getGravityOfComponent(component: Component): Int {
        val gravityH = when (component.style().hAlign) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "middle" -> Gravity.CENTER_HORIZONTAL
            "leading" -> Gravity.START
            "trailing" -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }
        val gravityV = when (component.style().vAlign) {
            "center" -> Gravity.CENTER_VERTICAL
            "middle" -> Gravity.CENTER_VERTICAL
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.CENTER_VERTICAL
        }
        return gravityH or gravityV
    }

    private fun shouldTakeRemainingSpaceVertically(
        childView: FentenoView<out Component>,
        child: Component,
        numberOfChildWithoutHeight: Int
    ): Boolean {
        // A child with an explicit height keeps it even when expandToFill is set; "fill_equally"
        // overrides both.
        return component.distribution == "fill_equally" || (child.expandToFill == true && !child.hasHeight())
    }

    override fun applyDimensionsConstraints() {
        super.applyDimensionsConstraints()
        // Screen size comes from the window's visible frame, with the stack's measured size used
        // when that frame is empty.
        val rect = Rect()
        view.getWindowVisibleDisplayFrame(rect)
        var screenHeight = abs(rect.bottom - rect.top)
        var screenWidth = abs(rect.right - rect.left)

        if (screenHeight == 0) screenHeight = view.measuredHeight
        if (screenWidth == 0) screenWidth = view.measuredWidth

        val containers = componentContainers()
        children.forEachIndexed { idx, childView ->
            val child = childView.component
            val container = containers.getOrNull(idx) ?: return@forEachIndexed
            // proportion is read as width over height: a stack measured 300 wide with proportion
            // 1.5 gives a container height of 200. Weight is cleared so the layout won't stretch
            // it.
            if ((child.style().proportion ?: 0.0) > 0) {
                val height = (view.measuredWidth / (child.style().proportion ?: 0.0)).roundToInt()
                val layoutParams = container.layoutParams as LinearLayout.LayoutParams
                layoutParams.height = height
                layoutParams.weight = 0f
                container.layoutParams = layoutParams
            }

            // Limits are resolved against the screen width or height computed above.
            val maxWidth = container.getProperDimensions(child.style().maxWidth, screenWidth)
            val minWidth = container.getProperDimensions(child.style().minWidth, screenWidth)

            val maxHeight = container.getProperDimensions(child.style().maxHeight, screenHeight)
            val minHeight = container.getProperDimensions(child.style().minHeight, screenHeight)

            // A limit is applied only when the measured size exceeds it. Weight is cleared only on
            // the layout's orientation axis, since weight acts only there; for this vertical stack
            // the width branch keeps its weight.
            if (maxWidth > 0 && container.measuredWidth > maxWidth) {
                val layoutParams = container.layoutParams as LinearLayout.LayoutParams
                layoutParams.width = maxWidth
                if (view.orientation == LinearLayout.HORIZONTAL) {
                    layoutParams.weight = 0F
                }
                container.layoutParams = layoutParams
            }
            if (maxHeight > 0 && container.measuredHeight > maxHeight) {
                val layoutParams = container.layoutParams as LinearLayout.LayoutParams
                layoutParams.height = maxHeight
                if (view.orientation == LinearLayout.VERTICAL) {
                    layoutParams.weight = 0F
                }
                container.layoutParams = layoutParams
            }
            // Minimums are set on every container, whether or not a limit was given.
            container.minimumHeight = minHeight
            container.minimumWidth = minWidth
        }
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        // Passes the stack's own min and max sizes to the layout.
        view.setParams(
            minWidth = componentMinWidth,
            maxWidth = componentMaxWidth,
            minHeight = componentMinHeight,
            maxHeight = componentMaxHeight
        )

        view.orientation = LinearLayout.VERTICAL
        setIdentityTag("vstack")

        val hGravity = when (component.style().hAlign) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "middle" -> Gravity.CENTER_HORIZONTAL
            "leading" -> Gravity.START
            "trailing" -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }
        // Without a vertical alignment, a non-centred horizontal gravity is reused here, otherwise
        // START. For example, no hAlign and no vAlign give CENTER_HORIZONTAL and START.
        val vGravity = when (component.style().vAlign) {
            "center" -> Gravity.CENTER_VERTICAL
            "middle" -> Gravity.CENTER_VERTICAL
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            else -> if (hGravity != Gravity.CENTER_HORIZONTAL) hGravity else Gravity.START
        }
        view.gravity = vGravity or hGravity

        view.setHorizontalGravity(hGravity)
        view.setVerticalGravity(vGravity)

        // Children are built only when the layout is empty, so a repeated setup does not rebuild
        // them.
        if (view.childCount != 0) return

        // Destroys and clears old children before rebuilding so the children list and the
        // containers stay index-aligned.
        view.post {
            view.removeAllViews()
            children.forEach { it.onDestroy() }
            children.clear()

            if (isRightToLeft()) {
                view.layoutDirection = View.LAYOUT_DIRECTION_RTL
            }

            displayChildren(component)
        }
    }
}
