/*
 * Describes a selection setting: an optional id, a minimum, option strings and a default flag. It
 * can be read by kotlinx.serialization and passed through Android Parcels. writeToParcel and
 * createFromParcel must keep the same field order: string, int, string list, int.
 */
package io.fenteno.internal.presentation.models

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.Serializable

@Serializable
class SelectOption(
    val id: String? = null,
    val min: Int = 1,
    val options: List<String> = emptyList(),
    val default: Boolean = false,
) : Parcelable {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SelectOption) return false

        if (id != other.id) return false
        if (min != other.min) return false
        if (options != other.options) return false
        if (default != other.default) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id?.hashCode() ?: 0
        result = 31 * result + min.hashCode()
        result = 31 * result + options.hashCode()
        result = 31 * result + default.hashCode()
        return result
    }

    override fun toString(): String {
        return "SelectOption(id=$id, min=$min, options=$options, default=$default)"
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(min)
        dest.writeStringList(options)
        // Parcel has no boolean write here, so the flag is stored as 1 or 0 and read back as true
        // for any nonzero int.
        dest.writeInt(if (default) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SelectOption> = Creator()
    }

    class Creator : Parcelable.Creator<SelectOption> {
        override fun createFromParcel(parcel: Parcel): SelectOption {
            return SelectOption(
                parcel.readString(),
                parcel.readInt(),
                parcel.createStringArrayList()!!,
                parcel.readInt() != 0
            )
        }

        /**
         * Returns an all-null array of the given size.
         */
        override fun newArray(size: Int): Array<SelectOption?> {
            return arrayOfNulls(size)
        }
    }

}
