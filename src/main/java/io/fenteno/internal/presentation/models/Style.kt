/*
 * Holds the layout and appearance attributes of a presentation element, decoded with
 * kotlinx.serialization from snake_case keys mapped by SerialName. Every attribute is nullable and
 * defaults to null when its key is absent from the input. Several attributes come in pairs: a
 * single value and a plural Colors or Gradients holder. The accessor methods resolve each pair by
 * taking the holder's color() result first and falling back to the single value. The class and all
 * its attributes are open, so subclasses can override any default.
 */
package io.fenteno.internal.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties declared in the class body with initializers are still serialized, and they are
 * optional on decode because each has a default.
 */
@Serializable
open class Style {
    @SerialName("background_color")
    open val backgroundColor: String? = null
    @SerialName("background_colors")
    open val backgroundColors: Colors? = null
    @SerialName("background_gradient")
    open val backgroundGradient: BackgroundGradient? = null
    @SerialName("background_gradients")
    open val backgroundGradients: Gradients? = null
    @SerialName("border_gradient")
    open val borderGradient: BackgroundGradient? = null
    @SerialName("border_gradients")
    open val borderGradients: Gradients? = null
    /**
     * height and width are the only var attributes, so code holding a Style can reassign them
     * after decoding.
     */
    open var height: String? = null
    open var width: String? = null
    /**
     * This is a single padding value, separate from the four per-side fields; hasPadding does not
     * look at it.
     */
    open val padding: Float? = null
    @SerialName("padding_top")
    open val paddingTop: Float? = null
    @SerialName("padding_bottom")
    open val paddingBottom: Float? = null
    @SerialName("padding_left")
    open val paddingLeft: Float? = null
    @SerialName("padding_right")
    open val paddingRight: Float? = null
    @SerialName("margin_top")
    open val marginTop: Float? = null
    @SerialName("margin_bottom")
    open val marginBottom: Float? = null
    @SerialName("margin_left")
    open val marginLeft: Float? = null
    @SerialName("margin_right")
    open val marginRight: Float? = null
    @SerialName("max_width")
    open val maxWidth: String? = null
    @SerialName("min_width")
    open val minWidth: String? = null
    @SerialName("max_height")
    open val maxHeight: String? = null
    @SerialName("min_height")
    open val minHeight: String? = null
    @SerialName("corner_radius")
    open val cornerRadius: Float? = null
    @SerialName("border_width")
    open val borderWidth: Float? = null
    @SerialName("border_color")
    open val borderColor: String? = null
    @SerialName("border_colors")
    open val borderColors: Colors? = null
    @SerialName("h_align")
    open val hAlign: String? = null
    @SerialName("v_align")
    open val vAlign: String? = null
    open val alpha: Float? = null
    open val thickness: Float? = null
    open val color: String? = null
    open val colors: Colors? = null
    open val font: Font? = null
    open val alignment: String? = null
    open val strike: String? = null
    open val underline: String? = null
    @SerialName("content_mode")
    open val contentMode: String? = null
    open val proportion: Double? = null
    @SerialName("unselected_color")
    open val unSelectedColor: String? = null
    @SerialName("unselected_colors")
    open val unSelectedColors: Colors? = null
    @SerialName("selected_color")
    open val selectedColor: String? = null
    @SerialName("selected_colors")
    open val selectedColors: Colors? = null
    open val size: String? = null

    /**
     * If backgroundColors is present and its color() returns non-null, that value wins. If
     * backgroundColors is null, or its color() returns null, the plain backgroundColor is
     * returned. The other paired accessors below follow the same order.
     */
    fun backgroundColor(): String? {
        return backgroundColors?.color() ?: backgroundColor
    }

    fun backgroundGradient(): BackgroundGradient? {
        return backgroundGradients?.color() ?: backgroundGradient
    }

    fun borderColor(): String? {
        return borderColors?.color() ?: borderColor
    }

    fun borderGradient(): BackgroundGradient? {
        return borderGradients?.color() ?: borderGradient
    }

    fun color(): String? {
        return colors?.color() ?: color
    }

    /**
     * Checks only the per-side paddings, so a Style with padding = 8f and no side values returns
     * false.
     */
    fun hasPadding(): Boolean {
        return paddingTop != null
                || paddingBottom != null
                || paddingLeft != null
                || paddingRight != null
    }

    /**
     * selectedColors is tried first and selectedColor is the fallback; unSelectedColor below
     * resolves the unselected pair the same way.
     */
    fun selectedColor(): String? {
        return selectedColors?.color() ?: selectedColor
    }

    fun unSelectedColor(): String? {
        return unSelectedColors?.color() ?: unSelectedColor
    }

    /**
     * Builds the text from a fixed template with string interpolation, so unset attributes print
     * as null.
     */
    override fun toString(): String {
        return "Style(backgroundColor=$backgroundColor, backgroundColors=$backgroundColors, backgroundGradient=$backgroundGradient, backgroundGradients=$backgroundGradients, borderGradient=$borderGradient, borderGradients=$borderGradients, height=$height, width=$width, padding=$padding, maxWidth=$maxWidth, minWidth=$minWidth, maxHeight=$maxHeight, minHeight=$minHeight, cornerRadius=$cornerRadius, borderColor=$borderColor, borderColors=$borderColors, borderWidth=$borderWidth, hAlign=$hAlign, vAlign=$vAlign, alpha=$alpha, alignment=$alignment, thickness=$thickness, color=$color, colors=$colors, font=$font, strike=$strike, underline=$underline, unSelectedColor=$unSelectedColor, unSelectedColors=$unSelectedColors, contentMode=$contentMode, proportion=$proportion, selectedColor=$selectedColor, selectedColors=$selectedColors, )"
    }
}
