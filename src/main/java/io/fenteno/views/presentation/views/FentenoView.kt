/*
 * Base class of the component views. A subclass supplies componentView and calls super.setup
 * first, which styles the view and wires its tap actions, and then adds its own content. The
 * background is one GradientDrawable built from the style, carrying the fill or gradient, the
 * corners and the stroke together. properties starts as null, and an action receives whatever it
 * holds at the moment of the tap.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import io.fenteno.common.executeActions
import io.fenteno.common.fentenoScope
import io.fenteno.common.start
import io.fenteno.internal.presentation.models.BackgroundGradient
import io.fenteno.internal.presentation.models.Component
import io.fenteno.internal.presentation.models.Style
import io.fenteno.views.presentation.PresentationProperties
import io.fenteno.views.px
import io.fenteno.views.toColorOrNull
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The view drawing one presentation [component]. [setup] applies the component's style (background
 * colour or gradient, border, corner radius, padding, alpha) to [componentView] and runs the
 * component's actions when it is tapped.
 */
abstract class FentenoView<T : Component>(
    open val context: Context,
    open val component: T,
) {
    abstract val componentView: View

    /** Selection state of the presentation, shared by all its component views. */
    internal var properties: PresentationProperties? = null

    open fun setup(parent: ViewGroup) {
        applyStyle(component.style())
        setupActions()
    }

    /** Releases what the view holds (players, animations, pending loads). */
    open fun onDestroy() {}

    protected open fun applyStyle(style: Style) {
        componentView.background = backgroundOf(style)
        // Clipping to the outline makes the rounded corners of the background drawable clip the
        // view's content as well.
        if (style.cornerRadius != null) {
            componentView.clipToOutline = true
        }
        val padding = style.padding?.px?.roundToInt() ?: 0
        // Per-side padding takes precedence over uniform padding, and each missing side becomes 0.
        // paddingLeft and paddingRight are passed as start and end, so they swap sides in
        // right-to-left layouts. Uniform padding is applied only when positive; otherwise the view
        // keeps the padding it already has.
        if (style.hasPadding()) {
            componentView.setPaddingRelative(
                style.paddingLeft?.px?.roundToInt() ?: 0,
                style.paddingTop?.px?.roundToInt() ?: 0,
                style.paddingRight?.px?.roundToInt() ?: 0,
                style.paddingBottom?.px?.roundToInt() ?: 0
            )
        } else if (padding > 0) {
            componentView.setPaddingRelative(padding, padding, padding, padding)
        }
        style.alpha?.let { componentView.alpha = it }
    }

    private fun backgroundOf(style: Style): GradientDrawable {
        val gradient: BackgroundGradient? = style.backgroundGradient()
        // Colours that fail to parse are dropped. A gradient needs at least two parsed colours;
        // otherwise the plain background colour is used, and 0, which is transparent, when that
        // one is missing or fails to parse.
        val gradientColors = gradient?.colors?.mapNotNull { it.toColorOrNull() }
        return GradientDrawable().apply {
            if (gradientColors != null && gradientColors.size >= 2) {
                colors = gradientColors.toIntArray()
                orientation = orientationOf(gradient.angle ?: 0f)
            } else {
                setColor(style.backgroundColor().toColorOrNull() ?: 0)
            }
            // The corner radius and the border width are converted with px. A border colour that
            // fails to parse draws a transparent stroke.
            style.cornerRadius?.let { cornerRadius = it.px }
            style.borderWidth?.let { width ->
                setStroke(width.px.roundToInt(), style.borderColor().toColorOrNull() ?: 0)
            }
        }
    }

    /** The nearest of the eight gradient orientations; 0° runs from top to bottom. */
    private fun orientationOf(angle: Float): GradientDrawable.Orientation {
        val steps = listOf(
            GradientDrawable.Orientation.TOP_BOTTOM,
            GradientDrawable.Orientation.TR_BL,
            GradientDrawable.Orientation.RIGHT_LEFT,
            GradientDrawable.Orientation.BR_TL,
            GradientDrawable.Orientation.BOTTOM_TOP,
            GradientDrawable.Orientation.BL_TR,
            GradientDrawable.Orientation.LEFT_RIGHT,
            GradientDrawable.Orientation.TL_BR,
        )
        // The angle is first normalised into [0, 360) so negative values work. For example, -90
        // becomes 270, and 270 / 45 = 6 gives LEFT_RIGHT. With 350, 350 / 45 ≈ 7.78 rounds to 8,
        // and % 8 wraps that to 0, TOP_BOTTOM.
        val index = (((angle % 360f) + 360f) % 360f / 45f).roundToInt() % steps.size
        return steps[index]
    }

    private fun setupActions() {
        val actions = component.actions()
        // A component with no actions is not made clickable and gets no click listener.
        if (actions.isEmpty()) return
        componentView.isClickable = true
        componentView.setOnClickListener {
            // Each tap launches a new coroutine, so repeated taps start the actions again even
            // while earlier runs are still going.
            fentenoScope.launch {
                executeActions(actions) { action -> action.start(component, properties) }
            }
        }
    }
}
