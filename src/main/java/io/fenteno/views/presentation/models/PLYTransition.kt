package io.fenteno.views.presentation.models

import io.fenteno.internal.presentation.models.Colors

/**
 * An explicit height wins; otherwise heightPercentage is wrapped as a PERCENTAGE dimension, and
 * null when neither is set.
 */
fun PLYTransition?.effectiveHeight(): PLYTransitionDimension? =
    this?.height ?: this?.heightPercentage?.let { PLYTransitionDimension(PLYDimensionType.PERCENTAGE, it.toFloat()) }

fun PLYTransition?.effectiveWidth(): PLYTransitionDimension? = this?.width

/**
 * Screen height is passed as both arguments; with no dimension, 1000 px and ratio 0.5 give 500.
 */
fun PLYTransition?.resolveHeightPx(screenHeightPx: Int, defaultRatio: Float): Int =
    effectiveHeight()?.toPixels(screenHeightPx, screenHeightPx)
        ?: (screenHeightPx * defaultRatio).toInt()

/**
 * Null fields fall back field by field, but dismissible always takes the fallback's value.
 */
fun PLYTransition.withFallback(fallback: PLYTransition?): PLYTransition {
    if (fallback == null) return this
    return copy(
        width = width ?: fallback.width,
        height = height ?: fallback.height,
        heightPercentage = heightPercentage ?: fallback.heightPercentage,
        backgroundColors = backgroundColors ?: fallback.backgroundColors,
        dismissible = fallback.dismissible,
    )
}
