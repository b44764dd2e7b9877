/*
 * A serializable video component that holds light and dark URLs for a normal and a selected video,
 * along with mute, content-mode and repeat settings. The two URL accessors read the dark-mode flag
 * from the presentation manager at each call, so their result can change with the theme. equals,
 * hashCode and toString are written by hand over all seven constructor properties.
 */
package io.fenteno.internal.presentation.models

import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name "video" is the name kotlinx.serialization uses for this class, for example as
 * its type discriminator when it is decoded polymorphically.
 */
@Serializable
@SerialName("video")
class Video(
    @SerialName("video_url") private val videoUrl: String? = null,
    @SerialName("dark_video_url") private val videoUrlDark: String? = null,
    @SerialName("video_selected_url") private val videoSelectedUrl: String? = null,
    @SerialName("dark_video_selected_url") private val videoSelectedUrlDark: String? = null,

    @SerialName("is_muted") val isMuted: Boolean = false,
    @SerialName("content_mode") val contentMode: String = "fill",
    val repeat: Boolean = true
) : Component() {
    /**
     * A dark URL is returned only when one is set and dark mode is on; otherwise the light URL is
     * returned, which may be null.
     */
    fun videoUrl(): String? {
        return if (videoUrlDark != null) {
            val videoUrlToDisplay = if (PLYPresentationManager.isDarkModeEnabled()) videoUrlDark else videoUrl
            videoUrlToDisplay ?: videoUrl
        } else {
            videoUrl
        }
    }

    /**
     * Follows the same rule for the selected URLs, with no fallback to the non-selected URLs.
     */
    fun selectedVideoUrl(): String? {
        return if (videoSelectedUrlDark != null) {
            val videoUrlToDisplay = if (PLYPresentationManager.isDarkModeEnabled()) videoSelectedUrlDark else videoSelectedUrl
            videoUrlToDisplay ?: videoSelectedUrl
        } else {
            videoSelectedUrl
        }
    }

    /**
     * Compares the stored URL fields, not the accessor results, so equality does not change with
     * the theme.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Video) return false

        if (videoUrl != other.videoUrl) return false
        if (videoUrlDark != other.videoUrlDark) return false
        if (videoSelectedUrl != other.videoSelectedUrl) return false
        if (videoSelectedUrlDark != other.videoSelectedUrlDark) return false
        if (isMuted != other.isMuted) return false
        if (contentMode != other.contentMode) return false
        if (repeat != other.repeat) return false

        return true
    }

    /**
     * Hashes the same fields as equals, counting null as 0, so equal objects get equal hashes.
     */
    override fun hashCode(): Int {
        var result = videoUrl?.hashCode() ?: 0
        result = 31 * result + (videoUrlDark?.hashCode() ?: 0)
        result = 31 * result + (videoSelectedUrl?.hashCode() ?: 0)
        result = 31 * result + (videoSelectedUrlDark?.hashCode() ?: 0)
        result = 31 * result + isMuted.hashCode()
        result = 31 * result + contentMode.hashCode()
        result = 31 * result + repeat.hashCode()
        return result
    }

    /**
     * Prints the stored URLs rather than the resolved ones.
     */
    override fun toString(): String {
        return "Video(" +
                "videoUrl=$videoUrl, " +
                "videoUrlDark=$videoUrlDark, " +
                "videoSelectedUrl=$videoSelectedUrl, " +
                "videoSelectedUrlDark=$videoSelectedUrlDark, " +
                "isMuted=$isMuted, " +
                "contentMode=$contentMode, " +
                "repeat=$repeat" +
                ")"
    }
}
