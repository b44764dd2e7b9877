package io.fenteno.views

import android.content.res.Resources
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import io.fenteno.internal.presentation.models.Carousel
import io.fenteno.internal.presentation.models.Component
import io.fenteno.internal.presentation.models.Frame
import io.fenteno.internal.presentation.models.HStack
import io.fenteno.internal.presentation.models.Image
import io.fenteno.internal.presentation.models.Label
import io.fenteno.internal.presentation.models.Loader
import io.fenteno.internal.presentation.models.Lottie
import io.fenteno.internal.presentation.models.Scroll
import io.fenteno.internal.presentation.models.Separator
import io.fenteno.internal.presentation.models.Spacer
import io.fenteno.internal.presentation.models.Stack
import io.fenteno.internal.presentation.models.Video
import io.fenteno.views.presentation.PresentationProperties
import io.fenteno.views.presentation.containers.CarouselView
import io.fenteno.views.presentation.containers.FrameView
import io.fenteno.views.presentation.containers.HStackView
import io.fenteno.views.presentation.containers.ScrollView
import io.fenteno.views.presentation.containers.VStackView
import io.fenteno.views.presentation.views.FentenoView
import io.fenteno.views.presentation.views.ImageView
import io.fenteno.views.presentation.views.LabelView
import io.fenteno.views.presentation.views.LoaderView
import io.fenteno.views.presentation.views.LottieView
import io.fenteno.views.presentation.views.SeparatorView
import io.fenteno.views.presentation.views.SpacerView
import io.fenteno.views.presentation.views.VideoView
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Density-independent points to pixels, with the display density of the system.
 */
internal val Float.px: Float
    get() = this * Resources.getSystem().displayMetrics.density

/**
 * True when the current locale is written right to left.
 */
internal fun isRightToLeft(): Boolean =
    TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL

/**
 * A size of a component style in pixels: a number is in points, "n%" is a share of the
 * [reference] size. Null or unreadable values give 0, which callers read as "no constraint".
 */
internal fun View.getProperDimensions(value: String?, reference: Int): Int {
    // Examples: "50%" with a reference of 1080 gives 540; "16" at density 2.625 gives 42.
    val text = value?.trim() ?: return 0
    return if (text.endsWith("%")) {
        val percentage = text.removeSuffix("%").toFloatOrNull() ?: return 0
        (reference * percentage / 100f).roundToInt()
    } else {
        // toFloatOrNull accepts "16.5", but a value with a unit such as "16pt" gives 0.
        text.toFloatOrNull()?.px?.roundToInt() ?: 0
    }
}

/**
 * A height of a component style as layout params read it: points, or "n%" of the parent's height
 * (of the screen while the parent is not laid out yet). Null or unreadable values give [fallback].
 */
internal fun View.computeHeight(value: String?, fallback: Int = ViewGroup.LayoutParams.WRAP_CONTENT): Int {
    // A parent that has not been laid out yet reports a height of 0, so the screen height is used
    // instead.
    val reference = (parent as? View)?.height?.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
    return computeDimension(value, reference, fallback)
}

/**
 * The width counterpart of [computeHeight].
 */
internal fun View.computeWidth(value: String?, fallback: Int = ViewGroup.LayoutParams.WRAP_CONTENT): Int {
    val reference = (parent as? View)?.width?.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
    return computeDimension(value, reference, fallback)
}

private fun View.computeDimension(value: String?, reference: Int, fallback: Int): Int {
    // A blank value gives the fallback, not 0.
    if (value.isNullOrBlank()) return fallback
    // getProperDimensions returns 0 both for "0" and for unreadable input, so only a literal "0"
    // keeps 0. "0%", "0.0" and "abc" all give the fallback.
    return getProperDimensions(value, reference).takeIf { it > 0 || value.trim() == "0" } ?: fallback
}

/**
 * Builds the view of [component] for [parent], shares [properties] with it and sets it up. A
 * component type without a view gives null.
 */
internal fun getComponentView(
    parent: ViewGroup,
    component: Component,
    properties: PresentationProperties?,
): FentenoView<out Component>? {
    val context = parent.context
    val view: FentenoView<out Component> = when (component) {
        is HStack -> HStackView(context, component)
        is Stack -> VStackView(context, component)
        is Frame -> FrameView(context, component)
        is Scroll -> ScrollView(context, component)
        is Carousel -> CarouselView(context, component)
        is Label -> LabelView(context, component)
        is Image -> ImageView(context, component)
        is Spacer -> SpacerView(context, component)
        is Separator -> SeparatorView(context, component)
        is Loader -> LoaderView(context, component)
        is Video -> VideoView(context, component)
        is Lottie -> LottieView(context, component)
        else -> return null
    }
    // properties is assigned before setup(parent), so setup already sees the shared properties.
    view.properties = properties
    view.setup(parent)
    return view
}
