/*
 * Describes which presentation to show and how to show it, along with flow and campaign context
 * and optional callbacks, as an immutable Parcelable request. The hand-written equals, hashCode
 * and toString cover every constructor property, while the two mutable internal vars declared in
 * the body stay outside them. writeToParcel and Creator.createFromParcel must handle fields in
 * exactly the same order, and nullable nested objects are preceded by a 0/1 presence int.
 * Callbacks and customEventProperties are never written, so a request rebuilt from a Parcel has
 * them null. Unless one is passed in, each construction draws a fresh random viewToken.
 */
package io.fenteno.models.presentation

import android.os.Parcel
import android.os.Parcelable
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.models.Flow
import java.util.UUID

/**
 * Request model describing which presentation to display and how.
 */
data class PLYPresentationRequest(
    val placementId: String? = null,
    val presentationId: String? = null,
    val productId: String? = null,
    val planId: String? = null,
    val contentId: String? = null,
    val displayCloseButton: Boolean = true,
    val displayBackButton: Boolean = true,
    val onLoaded: ((isLoaded: Boolean) -> Unit)? = null,
    /**
     * Callback invoked when the presentation requests a close. Not written to a Parcel.
     */
    val onCloseRequested: (() -> Unit)? = null,
    val backgroundColor: String? = null,
    val progressColor: String? = null,
    val flowId: String? = null,
    val requestId: String? = null,
    internal val viewToken: String = newViewToken(),
    val campaignIds: List<String> = emptyList(),
    val eventId: String? = null,
    internal val isCustomEvent: Boolean = false,
    internal val customEventProperties: Map<String, Any>? = null,
    val flow: Flow? = null,
    val flowActionId: String? = null,
    val isConditionalFlowAction: Boolean = false,
    val displayMethod: PresentationDisplayMethod? = null,
    val queryOptions: Map<String, String> = emptyMap(),
    val previousPresentation: PLYPresentationBase.Loaded? = null,
    val displayModeOverride: String? = null
) : Parcelable {

    /**
     * Internal callback invoked with the resolved [PLYPresentationOutcome].
     *
     * Excluded from [equals] / [hashCode] / [writeToParcel] / [Creator.createFromParcel] —
     * a callback cannot meaningfully appear in field-based equality or cross a Parcel
     * boundary.
     */
    internal var resultHandler: ((PLYPresentationOutcome) -> Unit)? = null

    /**
     * Secondary internal identity handle. Not part of [equals] / [hashCode] / parcel state.
     */
    internal var cachedPresentationId: String? = null

    /**
     * Compares every constructor property in declaration order. Because viewToken is included, two
     * requests built with identical arguments but default tokens are unequal, since each default
     * token is a new UUID. The callbacks are compared with their own equals, which for a lambda is
     * normally identity, so a Parcel-restored copy (callbacks null) equals its source only if the
     * source had no callbacks either.
     */
    @Suppress("DEPRECATION")
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PLYPresentationRequest) return false
        if (placementId != other.placementId) return false
        if (presentationId != other.presentationId) return false
        if (productId != other.productId) return false
        if (planId != other.planId) return false
        if (contentId != other.contentId) return false
        if (displayCloseButton != other.displayCloseButton) return false
        if (displayBackButton != other.displayBackButton) return false
        if (onLoaded != other.onLoaded) return false
        if (onCloseRequested != other.onCloseRequested) return false
        if (backgroundColor != other.backgroundColor) return false
        if (progressColor != other.progressColor) return false
        if (flowId != other.flowId) return false
        if (requestId != other.requestId) return false
        if (viewToken != other.viewToken) return false
        if (campaignIds != other.campaignIds) return false
        if (eventId != other.eventId) return false
        if (isCustomEvent != other.isCustomEvent) return false
        if (customEventProperties != other.customEventProperties) return false
        if (flow != other.flow) return false
        if (flowActionId != other.flowActionId) return false
        if (isConditionalFlowAction != other.isConditionalFlowAction) return false
        if (displayMethod != other.displayMethod) return false
        if (queryOptions != other.queryOptions) return false
        if (previousPresentation != other.previousPresentation) return false
        if (displayModeOverride != other.displayModeOverride) return false
        return true
    }

    /**
     * Folds the same properties as equals, in the same order, with the usual multiply-by-31 step,
     * so equal requests hash equally. A null property contributes 0, and a Boolean contributes its
     * boxed hash (1231 for true, 1237 for false).
     */
    @Suppress("DEPRECATION")
    override fun hashCode(): Int {
        var result = placementId?.hashCode() ?: 0
        result = 31 * result + (presentationId?.hashCode() ?: 0)
        result = 31 * result + (productId?.hashCode() ?: 0)
        result = 31 * result + (planId?.hashCode() ?: 0)
        result = 31 * result + (contentId?.hashCode() ?: 0)
        result = 31 * result + displayCloseButton.hashCode()
        result = 31 * result + displayBackButton.hashCode()
        result = 31 * result + (onLoaded?.hashCode() ?: 0)
        result = 31 * result + (onCloseRequested?.hashCode() ?: 0)
        result = 31 * result + (backgroundColor?.hashCode() ?: 0)
        result = 31 * result + (progressColor?.hashCode() ?: 0)
        result = 31 * result + (flowId?.hashCode() ?: 0)
        result = 31 * result + (requestId?.hashCode() ?: 0)
        result = 31 * result + viewToken.hashCode()
        result = 31 * result + campaignIds.hashCode()
        result = 31 * result + (eventId?.hashCode() ?: 0)
        result = 31 * result + isCustomEvent.hashCode()
        result = 31 * result + (customEventProperties?.hashCode() ?: 0)
        result = 31 * result + (flow?.hashCode() ?: 0)
        result = 31 * result + (flowActionId?.hashCode() ?: 0)
        result = 31 * result + isConditionalFlowAction.hashCode()
        result = 31 * result + (displayMethod?.hashCode() ?: 0)
        result = 31 * result + queryOptions.hashCode()
        result = 31 * result + (previousPresentation?.hashCode() ?: 0)
        result = 31 * result + (displayModeOverride?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints each constructor property in declaration order. Callbacks print through their own
     * toString, and customEventProperties and queryOptions are printed in full.
     */
    @Suppress("DEPRECATION")
    override fun toString(): String {
        return "PLYPresentationRequest(" +
            "placementId=$placementId, " +
            "presentationId=$presentationId, " +
            "productId=$productId, " +
            "planId=$planId, " +
            "contentId=$contentId, " +
            "displayCloseButton=$displayCloseButton, " +
            "displayBackButton=$displayBackButton, " +
            "onLoaded=$onLoaded, " +
            "onCloseRequested=$onCloseRequested, " +
            "backgroundColor=$backgroundColor, " +
            "progressColor=$progressColor, " +
            "flowId=$flowId, " +
            "requestId=$requestId, " +
            "viewToken=$viewToken, " +
            "campaignIds=$campaignIds, " +
            "eventId=$eventId, " +
            "isCustomEvent=$isCustomEvent, " +
            "customEventProperties=$customEventProperties, " +
            "flow=$flow, " +
            "flowActionId=$flowActionId, " +
            "isConditionalFlowAction=$isConditionalFlowAction, " +
            "displayMethod=$displayMethod, " +
            "queryOptions=$queryOptions, " +
            "previousPresentation=$previousPresentation, " +
            "displayModeOverride=$displayModeOverride" +
            ")"
    }

    /**
     * Returns 0 because nothing written below is a file descriptor.
     */
    override fun describeContents(): Int = 0

    /**
     * Writes fields in a fixed order that createFromParcel reads back one for one, so any change
     * must be made on both sides. onLoaded, onCloseRequested, customEventProperties, resultHandler
     * and cachedPresentationId are not written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(placementId)
        dest.writeString(presentationId)
        dest.writeString(productId)
        dest.writeString(planId)
        dest.writeString(contentId)
        // Booleans travel as 1 or 0 ints and are read back with != 0.
        dest.writeInt(if (displayCloseButton) 1 else 0)
        dest.writeInt(if (displayBackButton) 1 else 0)
        dest.writeString(backgroundColor)
        dest.writeString(progressColor)
        dest.writeString(flowId)
        dest.writeString(requestId)
        // viewToken is non-null here, which is why the reader unwraps it with !!.
        dest.writeString(viewToken)
        // Writes a length prefix followed by each string, which is the layout
        // createStringArrayList expects.
        dest.writeStringList(campaignIds)
        dest.writeString(eventId)
        dest.writeInt(if (isCustomEvent) 1 else 0)
        // Presence flag: 0 means null and nothing follows, 1 means the Flow's own parcel data
        // follows immediately.
        if (flow == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            flow.writeToParcel(dest, flags)
        }
        dest.writeString(flowActionId)
        dest.writeInt(if (isConditionalFlowAction) 1 else 0)
        // The enum is sent by its constant name and restored with valueOf, which throws
        // IllegalArgumentException if the name no longer matches a constant.
        if (displayMethod == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeString(displayMethod.name)
        }
        // Writes the entry count first, then alternating key and value. For example, a map holding
        // "a" to "1" writes 1, "a", "1".
        dest.writeInt(queryOptions.size)
        for (entry in queryOptions.entries) {
            dest.writeString(entry.key)
            dest.writeString(entry.value)
        }
        // Uses the same presence-flag layout as flow, delegating the payload to Loaded's own
        // writeToParcel.
        if (previousPresentation == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            previousPresentation.writeToParcel(dest, flags)
        }
        dest.writeString(displayModeOverride)
    }

    /**
     * Reads fields strictly in the order writeToParcel wrote them; a single misaligned read shifts
     * every later field.
     */
    class Creator : Parcelable.Creator<PLYPresentationRequest> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(source: Parcel): PLYPresentationRequest {
            val placementId = source.readString()
            val presentationId = source.readString()
            val productId = source.readString()
            val planId = source.readString()
            val contentId = source.readString()
            val displayCloseButton = source.readInt() != 0
            val displayBackButton = source.readInt() != 0
            val backgroundColor = source.readString()
            val progressColor = source.readString()
            val flowId = source.readString()
            val requestId = source.readString()
            // Throws NullPointerException if the Parcel holds null at this position, which a
            // Parcel written by this class never does.
            val viewToken = source.readString()!!
            val campaignIds = source.createStringArrayList()!!
            val eventId = source.readString()
            val isCustomEvent = source.readInt() != 0
            // A nonzero flag means Flow data follows and must be consumed here before flowActionId
            // is read.
            val flow = if (source.readInt() != 0) {
                Flow.CREATOR.createFromParcel(source)
            } else null

            val flowActionId = source.readString()
            val isConditionalFlowAction = source.readInt() != 0
            val displayMethod = if (source.readInt() != 0) {
                PresentationDisplayMethod.valueOf(source.readString()!!)
            } else null
            val queryOptionsCount = source.readInt()
            // Entries are kept exactly as read from the parcel
            val queryOptions = LinkedHashMap<String?, String?>(queryOptionsCount)
            // Reads exactly queryOptionsCount key/value pairs. A repeated key keeps only its last
            // value, and a null key or value is stored as read.
            repeat(queryOptionsCount) {
                val key = source.readString()
                val value = source.readString()
                queryOptions[key] = value
            }
            // Mirrors the presence flag written for previousPresentation.
            val previousPresentation = if (source.readInt() != 0) {
                PLYPresentationBase.Loaded.CREATOR.createFromParcel(source)
            } else {
                null
            }
            val displayModeOverride = source.readString()

            // Properties absent from the Parcel take their constructor defaults, so onLoaded,
            // onCloseRequested and customEventProperties are null. The body vars resultHandler and
            // cachedPresentationId also start null.
            return PLYPresentationRequest(
                placementId = placementId,
                presentationId = presentationId,
                productId = productId,
                planId = planId,
                contentId = contentId,
                displayCloseButton = displayCloseButton,
                displayBackButton = displayBackButton,
                backgroundColor = backgroundColor,
                progressColor = progressColor,
                flowId = flowId,
                requestId = requestId,
                viewToken = viewToken,
                campaignIds = campaignIds,
                eventId = eventId,
                isCustomEvent = isCustomEvent,
                flow = flow,
                flowActionId = flowActionId,
                isConditionalFlowAction = isConditionalFlowAction,
                displayMethod = displayMethod,
                queryOptions = queryOptions as Map<String, String>,
                previousPresentation = previousPresentation,
                displayModeOverride = displayModeOverride
            )
        }

        /**
         * Returns an array of the requested size with every slot null, as Parcelable.Creator
         * requires.
         */
        override fun newArray(size: Int): Array<PLYPresentationRequest?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * Holds the key string "viewToken" for passing the token by name.
         */
        const val VIEW_TOKEN_ARGUMENT = "viewToken"

        @JvmField
        val CREATOR: Parcelable.Creator<PLYPresentationRequest> = Creator()

        /**
         * Returns a random UUID in its 36-character string form. As the viewToken default, it runs
         * on every construction that does not supply a token.
         */
        fun newViewToken(): String = UUID.randomUUID().toString()
    }
}
