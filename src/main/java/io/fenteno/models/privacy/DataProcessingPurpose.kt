/*
 * Defines the fixed set of data processing purposes as singleton subclasses of a sealed class,
 * each pairing a wire name with the built-in attributes that fall under it. Callers reach a
 * purpose directly as an object or by name through fromName, which never fails. Kotlinx
 * serialization instead goes through DataProcessingPurposeSerializer, which keeps its own copy of
 * the same names. The name strings here and in the serializer must stay identical, or a value
 * written by one path will not be read back as the same purpose by the other.
 */
package io.fenteno.models.privacy

import kotlinx.serialization.Serializable

/**
 * The custom serializer writes each purpose as its bare name string instead of an object with a
 * type field, so JSON holds values such as "campaigns".
 */
@Serializable(with = DataProcessingPurposeSerializer::class)
sealed class DataProcessingPurpose {
    /**
     * Carries the widest set of restricted attributes in this class; Personalization repeats the
     * same list without the two custom-event entries, so edits to the shared entries must be made
     * in both lists.
     */
    object Analytics : DataProcessingPurpose() {
        override val name = "analytics"
        override val restrictedAttributes = setOf(
            BuiltInAttribute.Consent.CONSECUTIVE_DAYS_OPENED,
            BuiltInAttribute.Consent.CURRENT_APP_SESSION_AT,
            BuiltInAttribute.Consent.CUSTOM_EVENTS_LAST_TRACKED,
            BuiltInAttribute.Consent.CUSTOM_EVENTS_TRACKED,
            BuiltInAttribute.Consent.DISMISS_COUNT_BY_PLACEMENT,
            BuiltInAttribute.Consent.DISMISS_COUNT_BY_SCREEN,
            BuiltInAttribute.Consent.DISPLAY_COUNT_BY_PLACEMENT,
            BuiltInAttribute.Consent.DISPLAY_COUNT_BY_SCREEN,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTIONS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_EXPIRED_AT,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_OFFER_TYPE,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PLAN,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_STARTED_AT,
            BuiltInAttribute.Consent.LAST_APP_SESSION_AT,
            BuiltInAttribute.Consent.LAST_PLACEMENT_CONVERTED,
            BuiltInAttribute.Consent.LAST_PLACEMENT_DISPLAYED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_CONVERTED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED_AT,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED_AT,
            BuiltInAttribute.Consent.NUMBER_OF_PRESENTATION_DISMISSED,
            BuiltInAttribute.Consent.NUMBER_OF_PRESENTATIONS_DISPLAYED,
            BuiltInAttribute.Consent.PLACEMENT_LAST_DISPLAYED_AT,
            BuiltInAttribute.Consent.SCREEN_LAST_DISPLAYED_AT,
            BuiltInAttribute.Consent.USER_CUMULATED_REVENUES_IN_USD,
            BuiltInAttribute.Consent.DYNAMIC_ATTRIBUTES
        )
    }

    object IdentifiedAnalytics : DataProcessingPurpose() {
        override val name = "identified-analytics"
        /**
         * The explicit type argument is needed because an empty setOf() gives the compiler nothing
         * to infer the element type from.
         */
        override val restrictedAttributes = setOf<BuiltInAttribute>()
    }

    /**
     * Restricts only the four campaign display attributes, none of which appear in any other
     * purpose's set.
     */
    object Campaigns : DataProcessingPurpose() {
        override val name = "campaigns"
        override val restrictedAttributes = setOf<BuiltInAttribute>(
            BuiltInAttribute.Consent.CAMPAIGNS_FIRST_DISPLAYED_AT,
            BuiltInAttribute.Consent.CAMPAIGNS_LAST_DISPLAYED_AT,
            BuiltInAttribute.Consent.CAMPAIGNS_LAST_DISPLAY_SESSION_NUMBER,
            BuiltInAttribute.Consent.NUMBER_OF_CAMPAIGNS_DISPLAYED
        )
    }

    object Personalization : DataProcessingPurpose() {
        override val name = "personalization"
        override val restrictedAttributes = setOf(
            BuiltInAttribute.Consent.CONSECUTIVE_DAYS_OPENED,
            BuiltInAttribute.Consent.CURRENT_APP_SESSION_AT,
            BuiltInAttribute.Consent.DISMISS_COUNT_BY_PLACEMENT,
            BuiltInAttribute.Consent.DISMISS_COUNT_BY_SCREEN,
            BuiltInAttribute.Consent.DISPLAY_COUNT_BY_PLACEMENT,
            BuiltInAttribute.Consent.DISPLAY_COUNT_BY_SCREEN,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTIONS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_EXPIRED_AT,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_OFFER_TYPE,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PLAN,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER,
            BuiltInAttribute.Consent.EXPIRED_SUBSCRIPTION_STARTED_AT,
            BuiltInAttribute.Consent.LAST_APP_SESSION_AT,
            BuiltInAttribute.Consent.LAST_PLACEMENT_CONVERTED,
            BuiltInAttribute.Consent.LAST_PLACEMENT_DISPLAYED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_CONVERTED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISMISSED_AT,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED,
            BuiltInAttribute.Consent.LAST_PRESENTATION_DISPLAYED_AT,
            BuiltInAttribute.Consent.NUMBER_OF_PRESENTATION_DISMISSED,
            BuiltInAttribute.Consent.NUMBER_OF_PRESENTATIONS_DISPLAYED,
            BuiltInAttribute.Consent.PLACEMENT_LAST_DISPLAYED_AT,
            BuiltInAttribute.Consent.SCREEN_LAST_DISPLAYED_AT,
            BuiltInAttribute.Consent.USER_CUMULATED_REVENUES_IN_USD,
            BuiltInAttribute.Consent.DYNAMIC_ATTRIBUTES
        )
    }

    object ThirdPartyIntegrations : DataProcessingPurpose() {
        /**
         * The wire name is singular ("third-party-integration") although the object name is
         * plural; fromName and the serializer both match on this string, not on the object name.
         */
        override val name = "third-party-integration"
        override val restrictedAttributes = setOf<BuiltInAttribute>()
    }

    /**
     * Used as the wire value, the fromName key and the toString result, so it must be unique
     * across the subclasses.
     */
    abstract val name: String

    /**
     * May be empty, as for IdentifiedAnalytics and ThirdPartyIntegrations.
     */
    abstract val restrictedAttributes: Set<BuiltInAttribute>

    /**
     * String templates and logs therefore show the wire name, e.g. "$purpose" gives
     * "personalization".
     */
    override fun toString(): String = name

    companion object {
        // Unknown names fall back to Analytics
        fun fromName(name: String): DataProcessingPurpose {
            // Matching is exact and case-sensitive, so "Campaigns" or " campaigns" fall back to
            // Analytics rather than failing; the serializer throws on the same inputs.
            return when (name) {
                Analytics.name -> Analytics
                IdentifiedAnalytics.name -> IdentifiedAnalytics
                Campaigns.name -> Campaigns
                Personalization.name -> Personalization
                ThirdPartyIntegrations.name -> ThirdPartyIntegrations
                else -> Analytics
            }
        }
    }
}
