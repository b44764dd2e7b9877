/*
 * Lists the presentation container kinds; each constant's serialized name and its value string are
 * the same text.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * PLYTransition parcels the constant's name, not its value.
 */
@Serializable
enum class PLYTransitionType(val value: String) {
    @SerialName("full_screen")
    FULLSCREEN("full_screen"),
    @SerialName("push")
    PUSH("push"),
    @SerialName("modal")
    MODAL("modal"),
    @SerialName("drawer")
    DRAWER("drawer"),
    @SerialName("popin")
    POPIN("popin"),
    @SerialName("inline_paywall")
    INLINE_PAYWALL("inline_paywall");
}
