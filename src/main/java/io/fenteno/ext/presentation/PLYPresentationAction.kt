package io.fenteno.ext.presentation

import android.net.Uri
import android.os.Parcelable
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.views.presentation.models.PLYTransition
import kotlinx.parcelize.Parcelize
import kotlin.reflect.KClass

/**
 * List of possible actions that can be emitted from a presentation/flow.
 */
sealed class PLYPresentationAction(val value: String) : Parcelable {
  /** @suppress */
  companion object {

    /**
     * Sealed-class members matched by runtime KClass, so every instance of these two types is
     * excluded from custom interception regardless of its fields; adding a subclass here removes
     * it from callbacks.
     */
    internal val NON_INTERCEPTABLE = setOf(OpenFlowStep::class, TrackEvent::class)

    /**
     * Maps the lowercase wire string to the subclass type, not an instance, since most subclasses
     * need constructor data the string lacks. Matching is exact and case-sensitive, so "Purchase"
     * or " purchase" yields null, as does any unknown value. Each key mirrors the string its
     * subclass passes to the base constructor; a new subclass needs both updated, or its own value
     * will not round-trip. For example, fromValue("close_all") returns CloseAll::class, whose
     * value is also "close_all".
     */
    fun fromValue(value: String): KClass<*>? {
      return when (value) {
        "purchase" -> Purchase::class
        "restore" -> Restore::class
        "login" -> Login::class
        "navigate" -> Navigate::class
        "web_checkout" -> WebCheckout::class
        "promo_code" -> PromoCode::class
        "close" -> Close::class
        "close_all" -> CloseAll::class
        "open_presentation" -> OpenPresentation::class
        "open_placement" -> OpenPlacement::class
        "open_flow_step" -> OpenFlowStep::class
        "track_event" -> TrackEvent::class
        else -> null
      }
    }
  }

  /**
   * Type of the action
   */
  val name: String
    get() = value.uppercase()

  /**
   * Check if this action can be intercepted by a custom callback
   */
  val isInterceptable: Boolean
    get() = this::class !in NON_INTERCEPTABLE

  /**
   * Emitted when a purchase is ongoing
   * @property plan The plan to purchase.
   * @property subscriptionOffer The subscription offer if any.
   * @property offer The offer if any.
   */
  @Parcelize
  data class Purchase(
    val plan: PLYPlan,
    val subscriptionOffer: PLYSubscriptionOffer? = null,
    val offer: PLYPromoOffer? = null
  ): PLYPresentationAction("purchase")

  /**
   * Emitted when a restore is ongoing
   */
  @Parcelize
  object Restore: PLYPresentationAction("restore")

  /**
   * Emitted when the user want to log in
   */
  @Parcelize
  object Login: PLYPresentationAction("login")

  /**
   * Emitted when a paywall is displayed with the navigate button
   * @property url The URL to navigate to
   * @property title Optional title associated with the navigation
   */
  @Parcelize
  data class Navigate(
    val url: Uri,
    val title: String? = null
  ): PLYPresentationAction("navigate")

  /**
   * Emitted when a paywall requires to make a web purchase
   * @property url The URL to open
   * @property clientReferenceId The client reference ID
   * @property queryParameterKey The query parameter key
   * @property webCheckoutProvider The web checkout provider
   */
  @Parcelize
  data class WebCheckout @JvmOverloads constructor(
    val url: Uri,
    val clientReferenceId: String,
    val queryParameterKey: String,
    val webCheckoutProvider: PLYWebCheckoutProvider
  ): PLYPresentationAction("web_checkout")

  /**
   * Emitted when the user want to open the promo code screen
   */
  @Parcelize
  object PromoCode: PLYPresentationAction("promo_code")

  /**
   * Emitted when the paywall is closed
   * @property closeReason The reason that caused the paywall to be closed
   */
  @Parcelize
  data class Close @JvmOverloads constructor(val closeReason: PLYCloseReason): PLYPresentationAction("close")

  /**
   * Emitted when the user want to close all paywalls.
   * @property closeReason The reason that caused the paywalls to be closed
   */
  @Parcelize
  data class CloseAll @JvmOverloads constructor(val closeReason: PLYCloseReason): PLYPresentationAction("close_all")

  /**
   * Emitted when the user want to open a new paywall with a specific ID
   * @property presentationId The ID of the presentation to present over the current context.
   */
  @Parcelize
  data class OpenPresentation(
    val presentationId: String,
    internal val flowTransition: PLYTransition? = null
  ): PLYPresentationAction("open_presentation")

  /**
   * Emitted when the user want to open a new paywall defined in a placement with a specific ID
   * @property placementId The ID of the placement to present over the current context.
   */
  @Parcelize
  data class OpenPlacement(
    val placementId: String,
    internal val flowTransition: PLYTransition? = null
  ): PLYPresentationAction("open_placement")

  /**
   * Emitted when the user want to open a new paywall in a flow
   */
  @Parcelize
  data class OpenFlowStep(
    internal val flowActionId: String,
    internal val flowTransition: PLYTransition? = null,
    internal val isConditionalFlowAction: Boolean = false
  ): PLYPresentationAction("open_flow_step")

  /**
   * Emitted when a paywall requires tracking an event
   * @property eventName The event required to be tracked
   */
  @Parcelize
  data class TrackEvent(internal val eventName:String): PLYPresentationAction("track_event")

}
