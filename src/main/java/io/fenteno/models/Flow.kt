package io.fenteno.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The flow a presentation belongs to, and the step it shows in that flow.
 */
@Serializable
data class Flow(
    val id: String? = null,
    @SerialName("step_id")
    val stepId: String? = null,
    val version: String? = null,
    @SerialName("vendor_id")
    val vendorId: String? = null,
) : Parcelable {

    /**
     * No field is a file descriptor, so there are no special contents to flag.
     */
    override fun describeContents(): Int = 0

    // CREATOR reads the fields back in the same order.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(stepId)
        dest.writeString(version)
        dest.writeString(vendorId)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, the form the Parcelable framework looks up.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Flow> = object : Parcelable.Creator<Flow> {
            // A new field must be written and read at the same position, or every later field
            // shifts.
            override fun createFromParcel(parcel: Parcel): Flow = Flow(
                id = parcel.readString(),
                stepId = parcel.readString(),
                version = parcel.readString(),
                vendorId = parcel.readString(),
            )

            // Filled with nulls; the framework fills it in.
            override fun newArray(size: Int): Array<Flow?> = arrayOfNulls(size)
        }
    }
}
