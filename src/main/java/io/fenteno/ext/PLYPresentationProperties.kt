/*
 * Holds the options for showing a presentation (ids, close-button flag, colors and callbacks) and
 * passes them between components as a Parcelable. writeToParcel and Creator.createFromParcel must
 * handle the fields in the same order. The lambdas and the two internal vars are not written, so a
 * rebuilt instance has null onLoaded, onClose and resultHandler. The secondary constructors fill
 * every unnamed field with null, or with true for displayCloseButton.
 */
package io.fenteno.ext

import android.os.Parcel
import android.os.Parcelable
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.models.PLYPlan

data class PLYPresentationProperties(
    val placementId: String? = null,
    val presentationId: String? = null,
    val productId: String? = null,
    val planId: String? = null,
    val contentId: String? = null,
    val displayCloseButton: Boolean = true,
    val onLoaded: ((Boolean) -> Unit)? = null,
    val onClose: (() -> Unit)? = null,
    val backgroundColor: String? = null,
    val progressColor: String? = null,

    internal val requestId: String? = null,
    internal val campaignIds: List<String> = emptyList(),
    internal val eventId: String? = null
) : Parcelable {

    // Cached presentation id, not part of equality or parceling
    internal var cachedPresentationId: String? = null

    // Receives the presentation result and the selected plan
    internal var resultHandler: ((PLYPurchaseResult, PLYPlan?) -> Unit)? = null

    @JvmOverloads
    constructor(displayCloseButton: Boolean = true, onLoaded: (Boolean) -> Unit, onClose: () -> Unit) : this(null, null, null, null, null, displayCloseButton, onLoaded, onClose, null, null)

    /**
     * Only presentationId is required here; callbacks are null and the close button is shown.
     */
    @JvmOverloads
    constructor(placementId: String? = null, presentationId: String, contentId: String? = null) : this(placementId, presentationId, null, null, contentId, true, null, null, null, null)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(placementId)
        parcel.writeString(presentationId)
        parcel.writeString(productId)
        parcel.writeString(planId)
        parcel.writeString(contentId)
        // The Boolean is stored as 1 or 0; createFromParcel turns any nonzero value back into
        // true.
        parcel.writeInt(if (displayCloseButton) 1 else 0)
        parcel.writeString(backgroundColor)
        parcel.writeString(progressColor)
        parcel.writeString(requestId)
        // On read, a null list from createStringArrayList becomes an empty list.
        parcel.writeStringList(campaignIds)
        parcel.writeString(eventId)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PLYPresentationProperties> = Creator()
    }

    class Creator : Parcelable.Creator<PLYPresentationProperties> {
        override fun createFromParcel(parcel: Parcel): PLYPresentationProperties {
            // Arguments are read in the exact write order; adding a field to only one side shifts
            // every later value.
            return PLYPresentationProperties(
                placementId = parcel.readString(),
                presentationId = parcel.readString(),
                productId = parcel.readString(),
                planId = parcel.readString(),
                contentId = parcel.readString(),
                displayCloseButton = parcel.readInt() != 0,
                // Note: onLoaded and onClose functions are not parcelable and will be null
                onLoaded = null,
                onClose = null,
                backgroundColor = parcel.readString(),
                progressColor = parcel.readString(),
                requestId = parcel.readString(),
                campaignIds = parcel.createStringArrayList() ?: emptyList(),
                eventId = parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<PLYPresentationProperties?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Sets only onClose; onLoaded stays null and the close button is shown.
     */
    constructor(onClose: () -> Unit): this(null, null, null, null, null, true, null, onClose, null, null)
}
