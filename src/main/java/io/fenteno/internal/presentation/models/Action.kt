/*
 * Describes one action from a presentation's JSON payload, such as its type, target vendor ids,
 * link, selection and checkout settings, and carries it between Android components as a
 * Parcelable. kotlinx.serialization builds it from JSON, mapping snake_case keys through
 * SerialName, while writeToParcel and CREATOR.createFromParcel handle the Parcel form by hand.
 * Those two methods share one field order, so any change to one must be mirrored in the other.
 */
package io.fenteno.internal.presentation.models

import android.os.Parcel
import android.os.Parcelable
import io.fenteno.ext.ActionType
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks a key decodes to null, or to false for
 * conditional.
 */
@Serializable
data class Action(
    val type: ActionType? = null,
    @SerialName(value = "plan_vendor_id") val planVendorId: String? = null,
    @SerialName(value = "promo_offer_vendor_id") val offerVendorId: String? = null,
    @SerialName(value = "presentation_vendor_id") val presentationVendorId: String? = null,
    @SerialName(value = "placement_vendor_id") val placementVendorId: String? = null,
    val title: String? = null,
    val url: String? = null,
    val select: SelectOption? = null,
    @SerialName(value = "action_id") val actionId: String? = null,
    val conditional: Boolean = false,
    val transition: PLYTransition? = null,
    @SerialName(value = "provider") val webCheckoutProvider: String? = null,
    @SerialName(value = "query_parameter") val webCheckoutQueryParameter: String? = null,
    @SerialName(value = "event_name") val eventName: String? = null
) : Parcelable
{
    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is where Android looks up the
         * Parcelable factory.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<Action> {

            override fun createFromParcel(parcel: Parcel): Action {
                // Arguments are evaluated left to right, so each presence flag is read before its
                // value. A 0 flag skips the value entirely, matching what writeToParcel wrote.
                return Action(
                    type = if (parcel.readInt() == 0) null else ActionType.valueOf(parcel.readString()!!),
                    planVendorId = parcel.readString(),
                    offerVendorId = parcel.readString(),
                    presentationVendorId = parcel.readString(),
                    placementVendorId = parcel.readString(),
                    title = parcel.readString(),
                    url = parcel.readString(),
                    select = if (parcel.readInt() == 0) null else SelectOption.CREATOR.createFromParcel(parcel),
                    actionId = parcel.readString(),
                    conditional = parcel.readInt() != 0,
                    transition = if (parcel.readInt() != 0) PLYTransition.CREATOR.createFromParcel(parcel) else null,
                    webCheckoutProvider = parcel.readString(),
                    webCheckoutQueryParameter = parcel.readString(),
                    eventName = parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Action?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    // Nullable non-string values are preceded by a 0/1 presence flag
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (type == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // Only the enum name is written. On read, valueOf throws if no ActionType constant has
            // that name.
            dest.writeString(type.name)
        }
        dest.writeString(planVendorId)
        dest.writeString(offerVendorId)
        dest.writeString(presentationVendorId)
        dest.writeString(placementVendorId)
        dest.writeString(title)
        dest.writeString(url)
        if (select == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            select.writeToParcel(dest, flags)
        }
        dest.writeString(actionId)
        // Read back as true for any non-zero int.
        dest.writeInt(if (conditional) 1 else 0)
        if (transition == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            transition.writeToParcel(dest, flags)
        }
        dest.writeString(webCheckoutProvider)
        dest.writeString(webCheckoutQueryParameter)
        // A new field must be added at the same position here and in createFromParcel, or every
        // later read shifts.
        dest.writeString(eventName)
    }
}
