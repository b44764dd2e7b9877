/*
 * Describes a deserialized Lottie animation component that holds light and dark animation URLs
 * plus playback flags, and picks the URL to use from the current dark-mode setting.
 */
package io.fenteno.internal.presentation.models

import io.fenteno.ext.ComponentState
import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so any missing JSON key leaves the value unset.
 */
@Serializable
@SerialName("lottie")
data class Lottie(
    @SerialName("animation_url")
    private val animationUrl: String? = null,
    @SerialName("dark_animation_url")
    private val animationUrlDark: String? = null,
    @SerialName("animation_selected_url")
    private val animationSelectedUrl: String? = null,
    @SerialName("dark_animation_selected_url")
    private val animationSelectedUrlDark: String? = null,
    val repeat: Boolean? = null,
    @SerialName("zoom_to_fill")
    val zoomToFill: Boolean? = null
) : Component() {

    // The dark variant is used only when dark mode is on; otherwise the default URL.
    fun animationSelectedUrl(): String? =
        this.animationSelectedUrlDark?.let {
            // When the dark URL is absent, the light URL is returned, and it may itself be null.
            if (PLYPresentationManager.isDarkModeEnabled()) it else null
        } ?: animationSelectedUrl

    /**
     * Same resolution as animationSelectedUrl, applied to the unselected pair of URLs.
     */
    fun animationUrl(): String? =
        this.animationUrlDark?.let {
            if (PLYPresentationManager.isDarkModeEnabled()) it else null
        } ?: animationUrl

}
