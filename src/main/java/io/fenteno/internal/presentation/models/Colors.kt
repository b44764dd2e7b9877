/*
 * Picks a color string to match the current light or dark mode.
 */
package io.fenteno.internal.presentation.models

import android.os.Parcelable
import io.fenteno.managers.PLYPresentationManager
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

@Parcelize
@Serializable
data class Colors(
        val dark: String? = null,
        val light: String? = null
): Parcelable {

    fun color(): String? {
        // Light is returned when dark is null or dark mode is off.
        return if (dark == null || !PLYPresentationManager.isDarkModeEnabled()) light else dark
    }
}
