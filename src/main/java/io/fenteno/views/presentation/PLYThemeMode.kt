/*
 * Lists the three theme modes, each serialized under a lowercase name.
 */
package io.fenteno.views.presentation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public enum class PLYThemeMode {
    @SerialName("light")
    LIGHT,
    @SerialName("dark")
    DARK,
    @SerialName("system")
    SYSTEM
}
