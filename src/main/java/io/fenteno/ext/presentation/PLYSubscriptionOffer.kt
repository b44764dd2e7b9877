/*
 * Holds a store subscription offer as parcelable data, with only subscriptionId required.
 */
package io.fenteno.ext.presentation

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PLYSubscriptionOffer(
    val subscriptionId: String,
    val basePlanId: String? = null,
    val offerToken: String? = null,
    val offerId: String? = null
) : Parcelable {
    /**
     * Keys match the property names, and null ids stay in the map as null values.
     */
    fun toMap(): Map<String, String?> {
        return mapOf(
            "subscriptionId" to subscriptionId,
            "basePlanId" to basePlanId,
            "offerToken" to offerToken,
            "offerId" to offerId
        )
    }
}
