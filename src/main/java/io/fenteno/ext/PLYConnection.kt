package io.fenteno.ext

import android.os.Parcel
import android.os.Parcelable
import io.fenteno.internal.presentation.models.Action
import kotlinx.serialization.Serializable

/**
 * A named group of actions attached to a presentation. The connection flagged [default] is the one
 * run when no connection is given.
 */
@Serializable
data class PLYConnection(
    val id: String? = null,
    val default: Boolean = false,
    val actions: List<Action> = emptyList(),
) : Parcelable {

    override fun describeContents(): Int = 0

    // Read back in the same order by CREATOR: id, default flag, action count, then each action.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        // Written as 1 or 0; CREATOR reads any non-zero value back as true.
        dest.writeInt(if (default) 1 else 0)
        dest.writeInt(actions.size)
        actions.forEach { it.writeToParcel(dest, flags) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PLYConnection> = object : Parcelable.Creator<PLYConnection> {
            // Must read in exactly the order writeToParcel wrote. The action count comes first, so
            // List reads exactly that many actions.
            override fun createFromParcel(parcel: Parcel): PLYConnection = PLYConnection(
                id = parcel.readString(),
                default = parcel.readInt() != 0,
                actions = List(parcel.readInt()) { Action.CREATOR.createFromParcel(parcel) },
            )

            override fun newArray(size: Int): Array<PLYConnection?> = arrayOfNulls(size)
        }
    }
}
