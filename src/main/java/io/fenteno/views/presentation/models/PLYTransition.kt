package io.fenteno.views.presentation.models

import android.content.res.Resources
import android.os.Parcel
import android.os.Parcelable
import io.fenteno.internal.presentation.models.Colors
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.math.roundToInt

/**
 * How a presentation is shown: its container type (full screen, push, modal, drawer, popin), the
 * container's size, its background and whether the user can dismiss it by tapping outside or
 * dragging it away.
 */
@Serializable
data class PLYTransition(
    val type: PLYTransitionType? = null,
    val width: PLYTransitionDimension? = null,
    val height: PLYTransitionDimension? = null,
    @SerialName("height_percentage")
    val heightPercentage: Int? = null,
    @SerialName("background_colors")
    val backgroundColors: Colors? = null,
    val dismissible: Boolean = true,
) : Parcelable {

    override fun describeContents(): Int = 0

    // Each nullable field is preceded by a 0/1 presence flag; CREATOR reads them in the same order.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type?.name)
        writeDimension(dest, width, flags)
        writeDimension(dest, height, flags)
        if (heightPercentage == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(heightPercentage)
        }
        dest.writeParcelable(backgroundColors, flags)
        dest.writeInt(if (dismissible) 1 else 0)
    }

    private fun writeDimension(dest: Parcel, dimension: PLYTransitionDimension?, flags: Int) {
        if (dimension == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dimension.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PLYTransition> = object : Parcelable.Creator<PLYTransition> {
            @Suppress("DEPRECATION")
            override fun createFromParcel(parcel: Parcel): PLYTransition = PLYTransition(
                type = parcel.readString()?.let { PLYTransitionType.valueOf(it) },
                width = if (parcel.readInt() != 0) PLYTransitionDimension.CREATOR.createFromParcel(parcel) else null,
                height = if (parcel.readInt() != 0) PLYTransitionDimension.CREATOR.createFromParcel(parcel) else null,
                heightPercentage = if (parcel.readInt() != 0) parcel.readInt() else null,
                backgroundColors = parcel.readParcelable(Colors::class.java.classLoader),
                dismissible = parcel.readInt() != 0,
            )

            override fun newArray(size: Int): Array<PLYTransition?> = arrayOfNulls(size)
        }
    }
}

/**
 * Unit of a [PLYTransitionDimension]: a percentage of the available space, or a fixed size in
 * density-independent points.
 */
@Serializable
enum class PLYDimensionType {
    @SerialName("percentage")
    PERCENTAGE,
    @SerialName("points")
    POINTS,
}

/**
 * A width or height of a presentation container.
 */
@Serializable
data class PLYTransitionDimension(
    val type: PLYDimensionType,
    val value: Float,
) : Parcelable {

    /**
     * A percentage is taken of [parentContentPx] (50 of 1000 px gives 500 px). Points are converted
     * with the display density and never exceed [screenPx].
     */
    fun toPixels(screenPx: Int, parentContentPx: Int): Int = when (type) {
        PLYDimensionType.PERCENTAGE -> (parentContentPx * value / 100f).roundToInt()
        PLYDimensionType.POINTS ->
            (value * Resources.getSystem().displayMetrics.density).roundToInt().coerceAtMost(screenPx)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type.name)
        dest.writeFloat(value)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PLYTransitionDimension> = object : Parcelable.Creator<PLYTransitionDimension> {
            override fun createFromParcel(parcel: Parcel): PLYTransitionDimension = PLYTransitionDimension(
                type = PLYDimensionType.valueOf(parcel.readString()!!),
                value = parcel.readFloat(),
            )

            override fun newArray(size: Int): Array<PLYTransitionDimension?> = arrayOfNulls(size)
        }
    }
}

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
fun PLYTransition?.resolveHeightPx(screenHeightPx: Int, defaultHeightRatio: Float): Int =
    effectiveHeight()?.toPixels(screenHeightPx, screenHeightPx)
        ?: (screenHeightPx * defaultHeightRatio).toInt()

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
