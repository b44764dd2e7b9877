/*
 * Holds the backend's description of one plan a presentation offers, and carries it through a
 * Parcel by hand. writeToParcel writes the three ids in a fixed order and CREATOR reads them back
 * in that same order, so reordering only one side swaps fields. Null ids pass through unchanged,
 * because writeString and readString both carry null.
 */
package io.fenteno.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A plan offered by a presentation, as named by the backend.
 */
@Serializable
data class PLYPresentationPlan(
    @SerialName("plan_vendor_id")
    val planVendorId: String? = null,
    @SerialName("store_product_id")
    val storeProductId: String? = null,
    @SerialName("base_plan_id")
    val basePlanId: String? = null,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(planVendorId)
        dest.writeString(storeProductId)
        dest.writeString(basePlanId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PLYPresentationPlan> = object : Parcelable.Creator<PLYPresentationPlan> {
            override fun createFromParcel(parcel: Parcel): PLYPresentationPlan = PLYPresentationPlan(
                planVendorId = parcel.readString(),
                storeProductId = parcel.readString(),
                basePlanId = parcel.readString(),
            )

            // Returns an array of the given size filled with nulls, which the framework then fills
            // when it reads an array of these plans.
            override fun newArray(size: Int): Array<PLYPresentationPlan?> = arrayOfNulls(size)
        }
    }
}
