package io.fenteno.views.presentation.containers

import android.content.Context
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import io.fenteno.internal.presentation.models.Component
import io.fenteno.views.getProperDimensions
import io.fenteno.views.presentation.views.FentenoView

/**
 * A component view that holds the views of child components, each inside its own container frame.
 * The component's min and max sizes are resolved against the screen; once the children are laid
 * out, [applyDimensionsConstraints] applies the children's constraints.
 */
internal abstract class ContainerView<T : Component>(
    override val context: Context,
    override val component: T,
) : FentenoView<T>(context, component) {

    abstract val view: ViewGroup

    override val componentView: ViewGroup
        get() = view

    /** The child component views, in display order. */
    val children: MutableList<FentenoView<out Component>> = mutableListOf()

    /**
     * These are 0 until setup resolves them against the screen size.
     */
    var componentMinWidth: Int = 0
        private set
    var componentMaxWidth: Int = 0
        private set
    var componentMinHeight: Int = 0
        private set
    var componentMaxHeight: Int = 0
        private set

    private var constraintsApplied = false

    // Runs once, on the first layout that has children, so that measured sizes are known.
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (!constraintsApplied && view.childCount > 0) {
            constraintsApplied = true
            applyDimensionsConstraints()
        }
    }

    /** Records [child], whose view sits in [container], and adds [container] to [view] unless it has a parent. */
    fun addChild(child: FentenoView<out Component>, container: FrameLayout) {
        // A container that a subclass has already placed elsewhere, such as a carousel row, keeps
        // that parent.
        if (container.parent == null) view.addView(container)
        children.add(child)
    }

    /** Marks the container view with the name of its component type. */
    fun setIdentityTag(tag: String) {
        view.tag = tag
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        val metrics = context.resources.displayMetrics
        val style = component.style()
        componentMinWidth = view.getProperDimensions(style.minWidth, metrics.widthPixels)
        componentMaxWidth = view.getProperDimensions(style.maxWidth, metrics.widthPixels)
        componentMinHeight = view.getProperDimensions(style.minHeight, metrics.heightPixels)
        componentMaxHeight = view.getProperDimensions(style.maxHeight, metrics.heightPixels)
        // Removed in onDestroy, so the listener does not outlive the view.
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * Applies size constraints once the children are laid out; the base applies the container's
     * own minimum size.
     */
    open fun applyDimensionsConstraints() {
        view.minimumWidth = componentMinWidth
        view.minimumHeight = componentMinHeight
    }

    override fun onDestroy() {
        view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        // Children are released before the container's own resources.
        children.forEach { it.onDestroy() }
        super.onDestroy()
    }
}
