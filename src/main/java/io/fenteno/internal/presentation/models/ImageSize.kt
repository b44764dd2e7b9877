package io.fenteno.internal.presentation.models

import kotlinx.serialization.Serializable

/**
 * Every field is optional, so a size with no url, width or height still decodes and equals any
 * other empty size.
 */
@Serializable
internal class ImageSize(
    private val url: String? = null,
    private val width: Int? = null,
    private val height: Int? = null
) {
    /**
     * Compares this ImageSize with another object for equality.
     *
     * @param other The object to compare against this ImageSize.
     * @return true if the objects are equal, false otherwise.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImageSize) return false
        if (url != other.url) return false
        if (width != other.width) return false
        if (height != other.height) return false
        return true
    }

    /**
     * Generates a hash code for this ImageSize.
     *
     * @return An integer hash code value for this ImageSize instance.
     */
    override fun hashCode(): Int {
        // Standard 31-multiplier hash over the same three fields that equals compares, keeping
        // equal sizes in the same hash bucket inside Image.hashCode.
        var result = url?.hashCode() ?: 0
        result = 31 * result + (width?.hashCode() ?: 0)
        result = 31 * result + (height?.hashCode() ?: 0)
        return result
    }

    /**
     * Returns a string representation of this ImageSize.
     *
     * @return A string representation of this ImageSize.
     */
    override fun toString(): String {
        return "ImageSize(url=$url, width=$width, height=$height)"
    }
}
