package io.fenteno.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A promotional offer of a [PLYPlan], as the backend lists it: its Fenteno ids and the id of the
 * matching offer in the store.
 */
@Parcelize
@Serializable
data class PLYPromoOffer(
    @SerialName("vendor_id")
    val vendorId: String? = null,
    @SerialName("id")
    val publicId: String? = null,
    @SerialName("store_offer_id")
    val storeOfferId: String? = null,
) : Parcelable
