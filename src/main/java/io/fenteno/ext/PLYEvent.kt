/*
 * Builds the events the SDK tracks. Each PLYEvent subclass fixes a wire name and gets its
 * PLYEventProperties from PLYEventProperties.of, which copies the ids of an optional loaded
 * presentation and packs the event's own values into extra under wire keys. Events with no
 * presentation still carry a content id when the shared PLYEvent.contentId is set at the moment
 * the event is built. Custom is the one subclass that keeps the app's properties outside extra, in
 * customProperties.
 */
package io.fenteno.ext

import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.PLYError
import io.fenteno.models.PLYRedemptionPurchaseContext
import io.fenteno.models.RedemptionProperties

/**
 * Ids that an event carries about the presentation (and its placement, audience, campaign and
 * A/B test) it comes from, plus the values of the event itself in [extra] (wire names as keys).
 */
public class PLYEventProperties internal constructor(
    val displayedPresentation: String? = null,
    val internalPresentationId: String? = null,
    val placementId: String? = null,
    val internalPlacementId: String? = null,
    val audienceId: String? = null,
    val internalAudienceId: String? = null,
    val campaignId: String? = null,
    val internalCampaignId: String? = null,
    val abTestId: String? = null,
    val internalAbTestId: String? = null,
    val abTestVariantId: String? = null,
    val internalAbTestVariantId: String? = null,
    val flowId: String? = null,
    val contentId: String? = null,
    val extra: Map<String, Any?> = emptyMap(),
) {
    /**
     * Every id is read through a safe call, so a null presentation leaves them all null. contentId
     * falls back to PLYEvent.contentId when there is no presentation or it has no content id. The
     * vararg pairs become extra through toMap: pairs with null values stay in as null entries, and
     * a repeated key keeps its last value. Example: of(null, "url" to "x") gives null ids,
     * contentId equal to PLYEvent.contentId, and extra {url=x}.
     */
    internal companion object {
        /** The ids of [presentation] (none without one), with [extra]. */
        fun of(presentation: PLYPresentationBase.Loaded?, vararg extra: Pair<String, Any?>): PLYEventProperties =
            PLYEventProperties(
                displayedPresentation = presentation?.screenId,
                internalPresentationId = presentation?.internalId,
                placementId = presentation?.placementId,
                internalPlacementId = presentation?.internalPlacementId,
                audienceId = presentation?.audienceId,
                internalAudienceId = presentation?.internalAudienceId,
                campaignId = presentation?.campaignId,
                internalCampaignId = presentation?.internalCampaignId,
                abTestId = presentation?.abTestId,
                internalAbTestId = presentation?.internalAbTestId,
                abTestVariantId = presentation?.abTestVariantId,
                internalAbTestVariantId = presentation?.internalAbTestVariantId,
                flowId = presentation?.flowId,
                contentId = presentation?.contentId ?: PLYEvent.contentId,
                extra = extra.toMap(),
            )
    }
}

/**
 * An event of the SDK's life or of the user's actions in a presentation. [name] is its wire name
 * (for [Custom], the app's own name). Events go to the tracking endpoint through
 * `PLYEventManager.newEvent`.
 */
public sealed class PLYEvent(
    public val name: String,
    public val properties: PLYEventProperties = PLYEventProperties.of(null),
) {
    /**
     * Volatile, so a value written on one thread is seen by events built on another. It is read
     * once, when of() builds the properties, so changing it later leaves events already built
     * unchanged.
     */
    public companion object {
        /**
         * Content id of the purchase in progress, sent with the events that have no presentation
         * of their own; cleared once the purchase ends.
         */
        @Volatile
        @JvmStatic
        public var contentId: String? = null
    }

    /** An event of the app, with its own [eventName] and properties. */
    public class Custom(
        eventName: String,
        properties: Map<String, Any?> = emptyMap(),
        presentation: PLYPresentationBase.Loaded? = null,
    ) : PLYEvent(eventName, PLYEventProperties.of(presentation)) {
        /**
         * The app's properties are held here as given and are not merged into properties.extra,
         * which stays empty; properties only carries the presentation ids.
         */
        public val customProperties: Map<String, Any?> = properties
    }

    /**
     * Events with no arguments use the default properties, built when the event is constructed:
     * all ids are null and only contentId may be set.
     */
    public class AppStarted : PLYEvent("APP_STARTED")
    public class AppConfigured : PLYEvent("APP_CONFIGURED")
    /**
     * installedAt is passed through as it is, under the key installed_at.
     */
    public class AppInstalled(installedAt: String) :
        PLYEvent("APP_INSTALLED", PLYEventProperties.of(null, "installed_at" to installedAt))
    public class AppUpdated : PLYEvent("APP_UPDATED")

    /**
     * The placement id goes into extra as placement_vendor_id; the placementId field stays null
     * because no presentation is passed.
     */
    public class PlacementOpened(placementId: String) :
        PLYEvent("PLACEMENT_OPENED", PLYEventProperties.of(null, "placement_vendor_id" to placementId))
    /**
     * Likewise, the id is only in extra as presentation_vendor_id, and displayedPresentation is
     * null.
     */
    public class PresentationOpened(presentationId: String) :
        PLYEvent("PRESENTATION_OPENED", PLYEventProperties.of(null, "presentation_vendor_id" to presentationId))
    /**
     * Both this event and PresentationViewed take every id from the presentation; with null they
     * carry only the fallback content id.
     */
    public class PresentationClosed(presentation: PLYPresentationBase.Loaded?) :
        PLYEvent("PRESENTATION_CLOSED", PLYEventProperties.of(presentation))
    public class PresentationViewed(presentation: PLYPresentationBase.Loaded?) :
        PLYEvent("PRESENTATION_VIEWED", PLYEventProperties.of(presentation))

    /**
     * A null selectedPlanId is still sent, as a null plan_vendor_id entry.
     */
    public class PlanSelected(selectedPlanId: String?) :
        PLYEvent("PLAN_SELECTED", PLYEventProperties.of(null, "plan_vendor_id" to selectedPlanId))
    /**
     * A null previousPresentationId is kept as a null entry rather than left out.
     */
    public class PresentationSelected(presentationId: String, previousPresentationId: String?) :
        PLYEvent(
            "PRESENTATION_SELECTED",
            PLYEventProperties.of(
                null,
                "presentation_vendor_id" to presentationId,
                "previous_presentation_vendor_id" to previousPresentationId,
            ),
        )
    /**
     * The two id lists are stored in extra as lists, not joined into strings; the ids come from
     * presentation.
     */
    public class OptionsValidated(
        selectId: String,
        selectedOptionIds: List<String>,
        availableOptionIds: List<String>,
        presentation: PLYPresentationBase.Loaded?,
    ) : PLYEvent(
        "OPTIONS_VALIDATED",
        PLYEventProperties.of(
            presentation,
            "select_id" to selectId,
            "selected_option_ids" to selectedOptionIds,
            "available_option_ids" to availableOptionIds,
        ),
    )
    /**
     * The url is recorded as given, with no presentation ids.
     */
    public class LinkOpened(url: String) : PLYEvent("LINK_OPENED", PLYEventProperties.of(null, "url" to url))
    /**
     * LoginTapped, PromocodeTapped and RestoreTapped carry no values of their own.
     */
    public class LoginTapped : PLYEvent("LOGIN_TAPPED")
    public class PromocodeTapped : PLYEvent("PROMO_CODE_TAPPED")
    public class RestoreTapped : PLYEvent("RESTORE_TAPPED")
    /**
     * The presentation of the purchase supplies the ids; the promo offer goes under
     * promo_offer_vendor_id, and either id may be null.
     */
    public class PurchaseTapped(
        planVendorId: String?,
        offerVendorId: String?,
        lastPurchasedPresentation: PLYPresentationBase.Loaded?,
    ) : PLYEvent(
        "PURCHASE_TAPPED",
        PLYEventProperties.of(
            lastPurchasedPresentation,
            "plan_vendor_id" to planVendorId,
            "promo_offer_vendor_id" to offerVendorId,
        ),
    )
    /**
     * Provider and url are both nullable here, whereas the timed-out and error events require
     * them.
     */
    public class WebCheckoutTapped(webCheckoutProvider: String?, url: String?) :
        PLYEvent("WEB_CHECKOUT_TAPPED", PLYEventProperties.of(null, "provider" to webCheckoutProvider, "url" to url))
    public class WebCheckoutTimedOut(provider: String, url: String, message: String) :
        PLYEvent("WEB_CHECKOUT_TIMED_OUT", PLYEventProperties.of(null, "provider" to provider, "url" to url, "message" to message))
    /**
     * Only the message may be null for an error; for a timeout it is required.
     */
    public class WebCheckoutError(provider: String, url: String, message: String?) :
        PLYEvent("WEB_CHECKOUT_ERROR", PLYEventProperties.of(null, "provider" to provider, "url" to url, "message" to message))

    /**
     * ReceiptCreated and ReceiptValidated carry the presentation ids and no values.
     */
    public class ReceiptCreated(presentation: PLYPresentationBase.Loaded?) :
        PLYEvent("RECEIPT_CREATED", PLYEventProperties.of(presentation))
    public class ReceiptValidated(presentation: PLYPresentationBase.Loaded?) :
        PLYEvent("RECEIPT_VALIDATED", PLYEventProperties.of(presentation))
    /**
     * Only error.message is sent, under error, and it may be null; the error itself is not stored.
     */
    public class ReceiptFailed(error: PLYError, presentation: PLYPresentationBase.Loaded?) :
        PLYEvent("RECEIPT_FAILED", PLYEventProperties.of(presentation, "error" to error.message))

    /**
     * The whole RedemptionProperties object is put into extra under redemption, not split into
     * fields.
     */
    public class RedemptionConsumed(redemption: RedemptionProperties) :
        PLYEvent("REDEMPTION_CONSUMED", PLYEventProperties.of(null, "redemption" to redemption))
    /**
     * purchaseContext defaults to null and is then sent as a null purchase_context entry.
     */
    public class RedemptionFailed(
        code: String?,
        message: String,
        token: String,
        purchaseContext: PLYRedemptionPurchaseContext? = null,
    ) : PLYEvent(
        "REDEMPTION_FAILED",
        PLYEventProperties.of(
            null,
            "code" to code,
            "message" to message,
            "token" to token,
            "purchase_context" to purchaseContext,
        ),
    )
}
