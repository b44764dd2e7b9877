/*
 * Selects the dark or light background gradient according to the current dark-mode setting.
 */
package io.fenteno.internal.presentation.models

import io.fenteno.managers.PLYPresentationManager
import kotlinx.serialization.Serializable

@Serializable
data class Gradients(
    private val dark: BackgroundGradient? = null,
    private val light: BackgroundGradient? = null,
) {

    fun color(): BackgroundGradient? {
        return if (PLYPresentationManager.isDarkModeEnabled()) {
            dark ?: light
        } else {
            // There is no fallback to dark here, so a missing light gradient yields null.
            light
        }
    }
}
