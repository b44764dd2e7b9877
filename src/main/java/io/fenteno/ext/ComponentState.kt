package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * State of a presentation component; [value] is the key of its style in the component's styles.
 */
@Serializable
enum class ComponentState(val value: String) {
    /**
     * The serial name and [value] are kept equal to the style key.
     */
    @SerialName("normal")
    normal("normal"),
    @SerialName("selected")
    selected("selected"),
}
