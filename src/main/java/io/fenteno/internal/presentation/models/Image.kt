package io.fenteno.internal.presentation.models

import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Equality, hashing and toString are written by hand over all six fields, so a new constructor
 * field must be added to all three or equal images will compare unequal.
 */
@Serializable
@SerialName("image")
internal class Image(
    @SerialName("image_url") private val imageUrl: String? = null,
    @SerialName("dark_image_url") private val imageUrlDark: String? = null,
    @SerialName("image_selected_url") private val imageSelectedUrl: String? = null,
    @SerialName("dark_image_selected_url") private val imageUrlSelectedDark: String? = null,
    @SerialName("content_mode") val contentMode: String? = null,
    private val sizes: List<ImageSize>? = null
) : Component() {
    /**
     * Returns the appropriate image URL for light or dark mode.
     *
     * If a dark mode URL exists and the app is in dark mode, returns the dark mode URL.
     * Otherwise, returns the standard image URL.
     *
     * @return The appropriate image URL based on the current theme mode, or null if no URL is available.
     */
    fun imageUrl(): String? {
        // The dark URL is returned only when it is non-null and dark mode is on; a dark URL
        // without a light one still gives null in light mode. The elvis fallback never fires here
        // because the null check comes first.
        return if (imageUrlDark != null && PLYPresentationManager.isDarkModeEnabled())
            imageUrlDark ?: imageUrl else imageUrl
    }

    /**
     * Returns the appropriate selected image URL for light or dark mode.
     *
     * If a dark mode selected image URL exists and the app is in dark mode,
     * returns the dark mode selected image URL.
     * Otherwise, returns the standard selected image URL.
     *
     * @return The appropriate selected image URL based on the current theme mode,
     *         or null if no URL is available.
     */
    fun imageUrlSelected(): String? {
        // Same rule as imageUrl(): a set dark selected URL is used only in dark mode, otherwise
        // the light selected URL, which may be null even when the dark one is set.
        return if (imageUrlSelectedDark != null && PLYPresentationManager.isDarkModeEnabled())
            imageUrlSelectedDark ?: imageSelectedUrl else imageSelectedUrl
    }

    /**
     * Compares this Image with another object for equality.
     *
     * @param other The object to compare against this Image.
     * @return true if the objects are equal, false otherwise.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Image) return false
        if (imageUrl != other.imageUrl) return false
        if (imageUrlDark != other.imageUrlDark) return false
        if (imageSelectedUrl != other.imageSelectedUrl) return false
        if (imageUrlSelectedDark != other.imageUrlSelectedDark) return false
        if (contentMode != other.contentMode) return false
        // List equality is element-wise and ordered, so the same sizes in another order make two
        // images unequal.
        if (sizes != other.sizes) return false
        return true
    }

    /**
     * Generates a hash code for this Image.
     *
     * @return An integer hash code value for this Image instance.
     */
    override fun hashCode(): Int {
        // Each null field counts as 0, so an Image with every field null hashes to 0, matching
        // equals treating two all-null images as equal.
        var result = imageUrl?.hashCode() ?: 0
        result = 31 * result + (imageUrlDark?.hashCode() ?: 0)
        result = 31 * result + (imageSelectedUrl?.hashCode() ?: 0)
        result = 31 * result + (imageUrlSelectedDark?.hashCode() ?: 0)
        result = 31 * result + (contentMode?.hashCode() ?: 0)
        result = 31 * result + (sizes?.hashCode() ?: 0)
        return result
    }

    /**
     * Returns a string representation of this Image.
     *
     * @return A string representation of this Image.
     */
    override fun toString(): String {
        return "Image(imageUrl=$imageUrl, imageUrlDark=$imageUrlDark, imageSelectedUrl=$imageSelectedUrl, imageUrlSelectedDark=$imageUrlSelectedDark, contentMode=$contentMode, sizes=$sizes)"
    }
}
