package io.fenteno.storage

/**
 * In-memory subscription facts of the current session, mirrored here by
 * `PLYUserSubscriptionsStorage` (through `StorageComponents.sessionStorageProvider`) whenever the
 * active or expired subscriptions change.
 */
internal class PLYSessionStorage {
    /** Facts of the active subscriptions, null until first mirrored. */
    @Volatile
    var activeSubscriptions: SubscriptionSessionFacts? = null
        /**
         * Changed only through updateActiveSubscriptions.
         */
        private set

    /** Facts of the expired subscriptions, null until first mirrored. */
    @Volatile
    var expiredSubscriptions: SubscriptionSessionFacts? = null
        private set

    /** Whether the user has at least one expired subscription. */
    @Volatile
    var hasExpiredSubscription: Boolean = false

    fun updateActiveSubscriptions(facts: SubscriptionSessionFacts) {
        activeSubscriptions = facts
    }

    fun updateExpiredSubscriptions(facts: SubscriptionSessionFacts) {
        expiredSubscriptions = facts
    }
}
