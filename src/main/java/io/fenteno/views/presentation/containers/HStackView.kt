/*
 * Lays out a Stack component's children in one horizontal row. setup sets the row's orientation
 * and gravity, and on an empty view posts a rebuild through displayChildren. displayChildren wraps
 * each child view in a FrameLayout tagged "container", registers it with addChild, and sizes both
 * the container and the child through adjustLayoutParams and updateWidth. Two later passes depend
 * on this order: containers are found again by their tag and matched by index to the inherited
 * children list. Those passes are the posted width refresh and applyDimensionsConstraints, which
 * apply proportion and min/max limits from each child's style.
 */
package io.fenteno.views.presentation.containers

import android.annotation.SuppressLint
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
import io.fenteno.internal.presentation.models.Separator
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

@SuppressLint("ViewConstructor", "Recycle")
internal class HStackView(
    override val context: Context,
    override val component: Stack
) : ContainerView<Stack>(context, component) {

    override val view: PLYStackLayout = PLYStackLayout(context)

    /**
     * Sets the outer LinearLayout params on the container and the inner FrameLayout params on the
     * child view, then defers the vertical margins.
     */
    private fun adjustLayoutParams(
        childComponent: Component,
        child: FentenoView<out Component>,
        container: FrameLayout,
        numberOfChildWithoutWidth: Int,
        isLast: Boolean
    ) {
        val style = childComponent.style()

        val marginStart = style.marginLeft?.px?.roundToInt() ?: 0
        val marginEnd = style.marginRight?.px?.roundToInt() ?: 0
        val marginTop = style.marginTop?.px?.roundToInt() ?: 0
        val marginBottom = style.marginBottom?.px?.roundToInt() ?: 0

        // With no vAlign the container fills the row's height. With a vAlign it wraps its content,
        // so the gravity below can place it vertically.
        container.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            if (style.vAlign == null) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {

            this.marginStart = marginStart
            this.marginEnd = marginEnd

            gravity = getGravityOfComponent(childComponent)
        }
        // This must run after layoutParams has been assigned, because updateWidth casts the
        // container's params to LinearLayout.LayoutParams.
        updateWidth(container, childComponent, numberOfChildWithoutWidth, isLast)

        // Separators keep the params their own view gave them.
        if (childComponent !is Separator) {
            child.componentView.layoutParams = FrameLayout.LayoutParams(
                childFrameWidth(container, childComponent),
                container.computeHeight(style.height, ViewGroup.LayoutParams.MATCH_PARENT),
                FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY
            )
        }

        // Vertical margins are applied once the container has been laid out
        container.post {
            val layoutParams = (child.componentView.layoutParams as FrameLayout.LayoutParams).apply {
                topMargin = marginTop
                bottomMargin = marginBottom
            }

            child.componentView.layoutParams = layoutParams
        }
    }

    /**
     * Inside a weighted container, a child with no width fills the space the weight grants.
     * Otherwise it wraps its content.
     */
    private fun childFrameWidth(container: FrameLayout, childComponent: Component): Int {
        return if (component.distribution == "fill_equally" || childComponent.expandToFill == true) {
            ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            container.computeWidth(
                childComponent.style().width,
                if ((container.layoutParams as? LinearLayout.LayoutParams)?.weight ?: 0f > 0f) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * Only FrameLayouts tagged "container" in displayChildren count, so the returned order matches
     * the order the children were added.
     */
    private fun componentContainers(): List<FrameLayout> = view.children.filterIsInstance<FrameLayout>().filter { it.tag == "container" }.toList()

    private fun displayChildren(component: Stack) {
        val spacing = component.gap?.px?.roundToInt() ?: 0

        // A gap is drawn as a transparent divider of that width, placed only between children. For
        // example, a gap of 8 gives 8 px (after px conversion) between neighbours and none at the
        // ends.
        if(spacing > 0) {
            view.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE

            view.dividerDrawable = ShapeDrawable().apply {
                intrinsicWidth = spacing
                intrinsicHeight = 0
                paint.color = Color.TRANSPARENT
            }
        } else {
            view.showDividers = LinearLayout.SHOW_DIVIDER_NONE
            view.dividerDrawable = null
        }

        // The count is computed once and passed down to every width calculation.
        val childrenWithoutWidth = component.components().count { it.hasWidth().not() }

        component.components().forEachIndexed { index, childComponent ->
            val container = PLYFrameLayout(context).apply {
                id = View.generateViewId()
                tag = "container"
            }

            // If no view is built for a component, no container is added for it.
            getComponentView(container, childComponent, properties)?.also { child ->
                if(child.componentView.id == View.NO_ID) {
                    child.componentView.id = View.generateViewId()
                }

                // On TV, let non-image children draw outside the container bounds
                if (context.deviceType == "TV" && childComponent !is Image) {
                    container.clipChildren = false
                }

                (child.componentView.parent as? ViewGroup)?.removeView(child.componentView)

                container.addView(child.componentView)

                addChild(child, container)

                adjustLayoutParams(
                    childComponent,
                    child,
                    container,
                    childrenWithoutWidth,
                    index == component.components().lastIndex
                )
            }
        }

        // Widths are set again after the stack has been laid out. Containers are matched by
        // position to the children that were built, whose components they hold.
        view.post {
            val containers = componentContainers()
            children.forEachIndexed { index, child ->
                val childComponent = child.component
                val container = containers.getOrNull(index)
                if (container != null) {
                    updateWidth(
                        container,
                        childComponent,
                        childrenWithoutWidth,
                        index == children.lastIndex
                    )
                }
            }
        }
    }

    /**
     * For children, a missing or unknown alignment centers them on both axes.
     */
    private fun getGravityOfComponent(component: Component): Int {
        val hGravity = when (component.style().hAlign) {
            "leading" -> Gravity.START
            "center", "middle" -> Gravity.CENTER_HORIZONTAL
            "trailing" -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }

        val vGravity = when (component.style().vAlign) {
            "top" -> Gravity.TOP
            "center", "middle" -> Gravity.CENTER_VERTICAL
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.CENTER_VERTICAL
        }

        return hGravity or vGravity
    }

    /**
     * Only the stack's distribution and the child's expandToFill decide the result.
     */
    private fun takeRemainingSpaceHorizontally(
        childComponent: Component,
        numberOfChildWithoutWidth: Int,
        isLast: Boolean,
    ) =
        component.distribution == "fill_equally" || childComponent.expandToFill == true

    /**
     * Picks one of three width modes. Weighted fill gives width 0 and weight 1. A percentage
     * becomes a weight. Anything else becomes a fixed width with no weight.
     */
    private fun updateWidth(
        container: FrameLayout,
        childComponent: Component,
        numberOfChildWithoutWidth: Int,
        isLast: Boolean,
    ) {
        (container.layoutParams as LinearLayout.LayoutParams).apply {
            if (takeRemainingSpaceHorizontally(childComponent, numberOfChildWithoutWidth, isLast)) {
                width = 0
                weight = 1f

            } else {
                val widthString = childComponent.style().width
                if (widthString != null && widthString.contains("%")) {
                    // "50%" gives weight 0.5 and width 0, so the container takes a share of the
                    // row's leftover space relative to the other weights. A non-numeric prefix
                    // gives weight 0.
                    weight = widthString.substring(0, widthString.indexOf("%")).toIntOrNull().let { if(it == null) 0.0f else it / 100f }
                    width = 0
                } else {
                    width = container.computeWidth(childComponent.style().width)
                    weight = 0f
                }
            }

            container.layoutParams = this
        }
    }

    /**
     * The window's visible frame serves as the reference size for min/max values. When it reports
     * zero, the measured size is used instead.
     */
    override fun applyDimensionsConstraints() {
        super.applyDimensionsConstraints()

        val parentDimensions = Rect().apply { view.getWindowVisibleDisplayFrame(this) }

        val height = abs(parentDimensions.bottom - parentDimensions.top).let { if (it == 0) view.measuredHeight else it }
        val width = abs(parentDimensions.right - parentDimensions.left).let { if (it == 0) view.measuredWidth else it }

        val containers = componentContainers()
        children.forEachIndexed { index, child ->
            val childComponent = child.component
            val container = containers.getOrNull(index)
            if (container != null) {
                // A positive proportion sets width from height. For example, a measured height of
                // 200 with proportion 2 gives a width of 100. Weight is cleared so the width is
                // not stretched.
                if (childComponent.style().proportion ?: 0.0 > 0) {
                    val widthFromProportion = (view.measuredHeight / childComponent.style().proportion!!).roundToInt()
                    val layoutParams = container.layoutParams as LinearLayout.LayoutParams

                    layoutParams.width = widthFromProportion
                    layoutParams.weight = 0f
                    container.layoutParams = layoutParams
                }

                val maxWidthPx = container.getProperDimensions(
                    childComponent.style().maxWidth,
                    width
                )

                val minWidthPx = container.getProperDimensions(
                    childComponent.style().minWidth,
                    width
                )

                val maxHeightPx = container.getProperDimensions(
                    childComponent.style().maxHeight,
                    height
                )

                val minHeightPx = container.getProperDimensions(
                    childComponent.style().minHeight,
                    height
                )

                // A max is applied only when it is positive and the current measured size exceeds
                // it.
                if (maxWidthPx > 0 && container.measuredWidth > maxWidthPx) {
                    val layoutParams = container.layoutParams as LinearLayout.LayoutParams
                    layoutParams.width = maxWidthPx
                    if (view.orientation == LinearLayout.HORIZONTAL) {
                        layoutParams.weight = 0f
                    }
                    container.layoutParams = layoutParams
                }

                if (maxHeightPx > 0 && container.measuredHeight > maxHeightPx) {
                    val layoutParams = container.layoutParams as LinearLayout.LayoutParams
                    layoutParams.height = maxHeightPx
                    if (view.orientation == LinearLayout.VERTICAL) {
                        layoutParams.weight = 0f
                    }
                    container.layoutParams = layoutParams
                }

                // Minimums are applied to every matched container, with or without a max.
                container.minimumHeight = minHeightPx
                container.minimumWidth = minWidthPx
            }
        }
    }

    /**
     * The view's min/max params must be set before orientation, gravity and children are
     * configured.
     */
    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        view.setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)
        view.orientation = LinearLayout.HORIZONTAL
        setIdentityTag("hstack")

        // The row itself defaults to leading horizontal alignment, while its children default to
        // centered.
        val hGravity = when (component.style().hAlign) {
            "leading" -> Gravity.START
            "center", "middle" -> Gravity.CENTER_HORIZONTAL
            "trailing" -> Gravity.END
            else -> Gravity.START
        }
        val vGravity = when (component.style().vAlign) {
            "top" -> Gravity.TOP
            "center", "middle" -> Gravity.CENTER_VERTICAL
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.CENTER_VERTICAL
        }

        view.gravity = hGravity or vGravity
        view.setHorizontalGravity(hGravity)
        view.setVerticalGravity(vGravity)

        // Children are built only when the view starts empty, and the build is posted so it runs
        // after the current setup pass. Any previous child views are then removed and destroyed
        // before displayChildren repopulates the row.
        if (view.childCount == 0) {
            view.post {
                view.removeAllViews()
                children.forEach { it.onDestroy() }
                children.clear()

                // RTL is set before the children are added, so start and end margins and gravities
                // resolve mirrored.
                if (isRightToLeft()) {
                    view.layoutDirection = View.LAYOUT_DIRECTION_RTL
                }

                displayChildren(component)
            }
        }
    }

}
