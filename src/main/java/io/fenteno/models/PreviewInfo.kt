/*
 * Holds preview options that are read from snake_case JSON keys and passed between Android
 * components as a Parcelable; enabled is left out of JSON, so decoding always leaves it false.
 */
package io.fenteno.models

import android.os.Parcelable
import io.fenteno.ext.PLYOfferType
import io.fenteno.views.presentation.PLYThemeMode
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Parcelize
@Serializable
data class PreviewInfo(
    @SerialName("intro_offer")
    val introOffer: Boolean = false,
    @SerialName("theme_mode")
    val themeMode: PLYThemeMode = PLYThemeMode.SYSTEM,
    @SerialName("visibility_conditions_selected")
    val visibilityConditions: Map<String, List<String>>? = null,
    @Transient
    val enabled: Boolean = false
) : Parcelable {

    /**
     * Turns the intro flag into an offer type; false, which is the default, gives NONE.
     */
    fun offerType(): PLYOfferType {
        return if (introOffer) {
            PLYOfferType.INTRO_OFFER
        } else {
            PLYOfferType.NONE
        }
    }
}
