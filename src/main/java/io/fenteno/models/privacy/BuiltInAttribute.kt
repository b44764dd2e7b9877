/*
 * Names two disjoint groups of built-in attributes as singleton objects under one sealed root:
 * every object extends either Consent or LegitimateInterest, never both. Each group's companion
 * offers values(), which lists that group's objects so callers can iterate a group without
 * reflection. No object carries data or behaviour; callers tell attributes apart only by type or
 * reference, for example with a when over a group or over the root. Iteration works only through
 * the hand-written values() lists, so the declarations and those lists must be kept in step.
 */
package io.fenteno.models.privacy

/**
 * The root has no members of its own. A when over a BuiltInAttribute that handles both Consent and
 * LegitimateInterest covers every attribute declared here.
 */
sealed class BuiltInAttribute {
    /**
     * Holds 37 stateless objects. An exhaustive when over a Consent value needs one branch per
     * object or an else branch, so adding an object breaks such whens until they are updated.
     */
    sealed class Consent : BuiltInAttribute() {
        /**
         * These are plain objects, not data objects or enum constants, so equality is by reference
         * and toString gives the class name with a hash suffix rather than a bare name like
         * CAMPAIGNS_FIRST_DISPLAYED_AT. Any code that needs a stable string key must map each
         * object itself.
         */
        object CAMPAIGNS_FIRST_DISPLAYED_AT : Consent()
        object CAMPAIGNS_LAST_DISPLAYED_AT : Consent()
        object CAMPAIGNS_LAST_DISPLAY_SESSION_NUMBER : Consent()
        object CONSECUTIVE_DAYS_OPENED : Consent()
        object CURRENT_APP_SESSION_AT : Consent()
        object CUSTOM_EVENTS_LAST_TRACKED : Consent()
        object CUSTOM_EVENTS_TRACKED : Consent()
        object DISPLAY_COUNT_BY_PLACEMENT : Consent()
        object DISPLAY_COUNT_BY_SCREEN : Consent()
        object DISMISS_COUNT_BY_PLACEMENT : Consent()
        object DISMISS_COUNT_BY_SCREEN : Consent()
        object EXPIRED_SUBSCRIPTIONS : Consent()
        object EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD : Consent()
        object EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS : Consent()
        object EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS : Consent()
        object EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS : Consent()
        object EXPIRED_SUBSCRIPTION_EXPIRED_AT : Consent()
        object EXPIRED_SUBSCRIPTION_PLAN : Consent()
        object EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER : Consent()
        object EXPIRED_SUBSCRIPTION_OFFER_TYPE : Consent()
        object EXPIRED_SUBSCRIPTION_STATUS : Consent()
        object EXPIRED_SUBSCRIPTION_STARTED_AT : Consent()
        object LAST_APP_SESSION_AT : Consent()
        object LAST_PRESENTATION_DISPLAYED : Consent()
        object LAST_PRESENTATION_CONVERTED : Consent()
        object LAST_PLACEMENT_DISPLAYED : Consent()
        object LAST_PLACEMENT_CONVERTED : Consent()
        object LAST_PRESENTATION_DISMISSED : Consent()
        object LAST_PRESENTATION_DISPLAYED_AT : Consent()
        object LAST_PRESENTATION_DISMISSED_AT : Consent()
        object NUMBER_OF_CAMPAIGNS_DISPLAYED : Consent()
        object NUMBER_OF_PRESENTATIONS_DISPLAYED : Consent()
        object NUMBER_OF_PRESENTATION_DISMISSED : Consent()
        object PLACEMENT_LAST_DISPLAYED_AT : Consent()
        object SCREEN_LAST_DISPLAYED_AT : Consent()
        object USER_CUMULATED_REVENUES_IN_USD : Consent()
        /**
         * Last declared Consent object, and also the last entry in values(), so the list order
         * matches the declaration order.
         */
        object DYNAMIC_ATTRIBUTES : Consent()

        companion object {
            // Builds a new list on each call. It contains all 37 Consent objects exactly once, in
            // the same order as they are declared above. The compiler does not check this list
            // against the declarations. An object added to Consent but not here still works in
            // when branches, but it is skipped by anything that iterates values().
            fun values(): List<Consent> =
                listOf(
                    CAMPAIGNS_FIRST_DISPLAYED_AT,
                    CAMPAIGNS_LAST_DISPLAYED_AT,
                    CAMPAIGNS_LAST_DISPLAY_SESSION_NUMBER,
                    CONSECUTIVE_DAYS_OPENED,
                    CURRENT_APP_SESSION_AT,
                    CUSTOM_EVENTS_LAST_TRACKED,
                    CUSTOM_EVENTS_TRACKED,
                    DISPLAY_COUNT_BY_PLACEMENT,
                    DISPLAY_COUNT_BY_SCREEN,
                    DISMISS_COUNT_BY_PLACEMENT,
                    DISMISS_COUNT_BY_SCREEN,
                    EXPIRED_SUBSCRIPTIONS,
                    EXPIRED_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD,
                    EXPIRED_SUBSCRIPTION_DURATION_IN_DAYS,
                    EXPIRED_SUBSCRIPTION_DURATION_IN_WEEKS,
                    EXPIRED_SUBSCRIPTION_DURATION_IN_MONTHS,
                    EXPIRED_SUBSCRIPTION_EXPIRED_AT,
                    EXPIRED_SUBSCRIPTION_PLAN,
                    EXPIRED_SUBSCRIPTION_PROMOTIONAL_OFFER,
                    EXPIRED_SUBSCRIPTION_OFFER_TYPE,
                    EXPIRED_SUBSCRIPTION_STATUS,
                    EXPIRED_SUBSCRIPTION_STARTED_AT,
                    LAST_APP_SESSION_AT,
                    LAST_PRESENTATION_DISPLAYED,
                    LAST_PRESENTATION_CONVERTED,
                    LAST_PLACEMENT_DISPLAYED,
                    LAST_PLACEMENT_CONVERTED,
                    LAST_PRESENTATION_DISMISSED,
                    LAST_PRESENTATION_DISPLAYED_AT,
                    LAST_PRESENTATION_DISMISSED_AT,
                    NUMBER_OF_CAMPAIGNS_DISPLAYED,
                    NUMBER_OF_PRESENTATIONS_DISPLAYED,
                    NUMBER_OF_PRESENTATION_DISMISSED,
                    PLACEMENT_LAST_DISPLAYED_AT,
                    SCREEN_LAST_DISPLAYED_AT,
                    USER_CUMULATED_REVENUES_IN_USD,
                    DYNAMIC_ATTRIBUTES
                )
        }
    }

    /**
     * Holds 27 stateless objects, none shared with Consent. A Consent check and a
     * LegitimateInterest check on the same attribute can never both be true.
     */
    sealed class LegitimateInterest : BuiltInAttribute() {
        /**
         * Same kind of plain singletons as the Consent entries: they compare by reference and have
         * no string name of their own.
         */
        object AB_TESTS : LegitimateInterest()
        object ACTIVE_SUBSCRIPTIONS : LegitimateInterest()
        object ACTIVE_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD : LegitimateInterest()
        object ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT : LegitimateInterest()
        object ACTIVE_SUBSCRIPTION_OFFER_TYPE : LegitimateInterest()
        object ACTIVE_SUBSCRIPTION_PLAN : LegitimateInterest()
        object ACTIVE_SUBSCRIPTION_PROMOTIONAL_OFFER : LegitimateInterest()
        object ACTIVE_SUBSCRIPTION_STARTED_AT : LegitimateInterest()
        object ACTIVE_SUBSCRIPTION_STATUS : LegitimateInterest()
        object APP_INSTALLED_AT : LegitimateInterest()
        object AUTO_IMPORT_LAST_TRY_DATE : LegitimateInterest()
        object AUTO_IMPORT_RETRY_COUNT : LegitimateInterest()
        object AUTO_IMPORT_SUCCEEDED : LegitimateInterest()
        object CURRENT_ACTIVE_PRODUCT_IDS : LegitimateInterest()
        object HAS_ACTIVE_SUBSCRIPTION : LegitimateInterest()
        object HAS_NON_CONSUMABLE : LegitimateInterest()
        object HAS_EXPIRED_SUBSCRIPTION : LegitimateInterest()
        object HIGH_PRIORITY_EVENTS : LegitimateInterest()
        object LAST_APP_VERSION_LAUNCHED : LegitimateInterest()
        object LATEST_AB_TEST_ID : LegitimateInterest()
        object LATEST_AB_TEST_VARIANT_ID : LegitimateInterest()
        object NUMBER_OF_APP_SESSIONS : LegitimateInterest()
        object REGIONALIZED_LANGUAGES : LegitimateInterest()
        object SDK_VERSION : LegitimateInterest()
        object STOREFRONT_COUNTRY_CODE : LegitimateInterest()
        object TIME_DRIFT : LegitimateInterest()
        object TRACKED_EVENTS : LegitimateInterest()

        companion object {
            /**
             * Builds a new list on each call. It contains all 27 LegitimateInterest objects
             * exactly once, in declaration order, starting with AB_TESTS and ending with
             * TRACKED_EVENTS. As with Consent.values(), a new object must be added here by hand or
             * iteration over this group will miss it. Concatenating both values() lists gives all
             * 64 built-in attributes with no duplicates.
             */
            fun values(): List<LegitimateInterest> =
                listOf(
                    AB_TESTS,
                    ACTIVE_SUBSCRIPTIONS,
                    ACTIVE_SUBSCRIPTION_CUMULATED_REVENUES_IN_USD,
                    ACTIVE_SUBSCRIPTION_NEXT_RENEWAL_AT,
                    ACTIVE_SUBSCRIPTION_OFFER_TYPE,
                    ACTIVE_SUBSCRIPTION_PLAN,
                    ACTIVE_SUBSCRIPTION_PROMOTIONAL_OFFER,
                    ACTIVE_SUBSCRIPTION_STARTED_AT,
                    ACTIVE_SUBSCRIPTION_STATUS,
                    APP_INSTALLED_AT,
                    AUTO_IMPORT_LAST_TRY_DATE,
                    AUTO_IMPORT_RETRY_COUNT,
                    AUTO_IMPORT_SUCCEEDED,
                    CURRENT_ACTIVE_PRODUCT_IDS,
                    HAS_ACTIVE_SUBSCRIPTION,
                    HAS_NON_CONSUMABLE,
                    HAS_EXPIRED_SUBSCRIPTION,
                    HIGH_PRIORITY_EVENTS,
                    LAST_APP_VERSION_LAUNCHED,
                    LATEST_AB_TEST_ID,
                    LATEST_AB_TEST_VARIANT_ID,
                    NUMBER_OF_APP_SESSIONS,
                    REGIONALIZED_LANGUAGES,
                    SDK_VERSION,
                    STOREFRONT_COUNTRY_CODE,
                    TIME_DRIFT,
                    TRACKED_EVENTS
                )
        }
    }
}
