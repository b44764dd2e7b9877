package io.fenteno.storage.userSubscriptions

import io.fenteno.common.fentenoScope
import io.fenteno.ext.PLYEnvironment
import io.fenteno.internal.contracts.PortHolder
import io.fenteno.internal.util.DateUtils
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.internal.StorageComponents
import io.fenteno.storage.internal.StorageJson
import io.fenteno.storage.toActiveSessionFacts
import io.fenteno.storage.toExpiredSessionFacts

// Persists the user's subscription snapshot (purchased-catalogue offers stripped
// on disk) and mirrors facts to the shared session in-memory.
object PLYUserSubscriptionsStorage {

    /**
     * Renaming the file orphans any previously persisted snapshot.
     */
    private const val FILE_NAME = "user_subscriptions_storage.json"
    /**
     * Bound on the persisted expired-subscription list. `hasExpiredSubscription`
     * is set from the full expired list, so this never affects that signal.
     */
    const val MAX_PERSISTED_EXPIRED = 10
    private var userSubscriptions: PLYUserSubscriptions = PLYUserSubscriptions()
    private val lock = Any()

    /**
     * Incremented by every in-memory mutation (the setters and [clear]). The file
     * is read off-lock, so the generation must be captured BEFORE the read
     * and passed to [publishLoaded]: the result is applied only if it still
     * matches, i.e. if nothing was cleared while the file was being parsed (a
     * `clear()` during the read would otherwise be undone by resuscitating the
     * pre-clear file).
     */
    private var writeGeneration: Int = 0

    private val engine = JsonFileStorage<PLYUserSubscriptions>(
        fileName = FILE_NAME,
        json = StorageJson.json,
        serializer = PLYUserSubscriptions.serializer(),
        scope = fentenoScope
    )

    // region Loading
    /**
     * A payload without the completeness flag is marked as retrieved from the
     * network only when it holds at least one active or expired subscription.
     * Once flagged, a payload is never revisited (`null` alone triggers
     * derivation).
     */
    private fun deriveRetrievedFromNetwork(loaded: PLYUserSubscriptions) {
        // Only a missing flag is derived; an explicit false from disk stays false even when the
        // lists are non-empty.
        if (loaded.allSubscriptionsRetrievedFromNetwork == null &&
            (loaded.activeSubscriptions.isNotEmpty() || loaded.expiredSubscriptions.isNotEmpty())) {
            loaded.allSubscriptionsRetrievedFromNetwork = true
        }
    }

    private fun refreshSubscriptionCacheDate() {
        StorageComponents.sharedStorageProvider?.invoke()?.lastCallSubscription =
            DateUtils.getCurrentDate()
    }

    /** Replaces the active list in-memory AND mirrors it to the shared session. */
    private fun replaceActive(subscriptions: List<PLYSubscriptionData>) {
        // The incoming list is copied into the existing list rather than aliased, so later changes
        // by the caller do not reach storage.
        userSubscriptions.activeSubscriptions.clear()
        userSubscriptions.activeSubscriptions.addAll(subscriptions)
        StorageComponents.sessionStorageProvider?.invoke()
            ?.updateActiveSubscriptions(subscriptions.toActiveSessionFacts())
    }
    // endregion

    // region Reading
    fun getActiveSubscriptions(): List<PLYSubscriptionData> =
        synchronized(lock) { userSubscriptions.activeSubscriptions.toList() }

    fun getExpiredSubscriptions(): List<PLYSubscriptionData> =
        synchronized(lock) { userSubscriptions.expiredSubscriptions.toList() }

    /**
     * Whether the active/expired sets are known complete as of the last
     * network fetch.
     */
    fun allSubscriptionsRetrievedFromNetwork(): Boolean =
        synchronized(lock) { userSubscriptions.allSubscriptionsRetrievedFromNetwork == true }

    /**
     * Whether the on-disk expired list is known truncated to
     * [MAX_PERSISTED_EXPIRED].
     */
    internal fun expiredSubscriptionsMayBeTruncated(): Boolean =
        synchronized(lock) { userSubscriptions.expiredMayBeTruncated }

    /** SANDBOX probe over both groups. */
    internal fun hasSandboxSubscription(): Boolean =
        synchronized(lock) {
            (userSubscriptions.activeSubscriptions + userSubscriptions.expiredSubscriptions)
                .any { it.data.environment == PLYEnvironment.SANDBOX }
        }
    // endregion

    // region Writing
    /**
     * Capture the write generation before an off-lock file read. See
     * [writeGeneration].
     */
    internal fun currentGeneration(): Int = synchronized(lock) { writeGeneration }

    /**
     * Apply a file read off-lock, but only if no in-memory mutation landed since
     * [generation] was captured (i.e. a concurrent `clear()` did not run).
     * @return `true` if [loaded] was applied.
     */
    internal fun applyLoaded(loaded: PLYUserSubscriptions, generation: Int): Boolean =
        synchronized(lock) {
            // Any setter or clear() since capture bumps the generation, so a stale read loses to
            // both a purge and a newer network result, not just to clear().
            if (writeGeneration != generation) {
                false
            } else {
                userSubscriptions = loaded
                true
            }
        }

    /**
     * Only the active list changes; the expired list, its truncation flag and the session's
     * expired facts are left as they were.
     */
    fun setActiveSubscriptions(subscriptions: List<PLYSubscriptionData>) = synchronized(lock) {
        replaceActive(subscriptions)
        // Keep the existing completeness flag; an unknown one becomes false.
        userSubscriptions.allSubscriptionsRetrievedFromNetwork =
            userSubscriptions.allSubscriptionsRetrievedFromNetwork ?: false
        // Bumped after the mutation but inside the lock, so a concurrent applyLoaded either ran
        // before and is overwritten, or sees the new generation and backs off.
        writeGeneration++  // invalidate any in-flight off-lock file read (see applyLoaded)
        save()
        refreshSubscriptionCacheDate()
    }

    fun setSubscriptions(
        activeSubscriptions: List<PLYSubscriptionData>,
        expiredSubscriptions: List<PLYSubscriptionData>
    ) = synchronized(lock) {
        replaceActive(activeSubscriptions)
        userSubscriptions.expiredSubscriptions.clear()
        userSubscriptions.expiredSubscriptions.addAll(expiredSubscriptions)
        // A full network result replaces the whole expired list, so in memory it is complete again
        // even though the next save still bounds it to ten.
        userSubscriptions.expiredMayBeTruncated = false
        userSubscriptions.allSubscriptionsRetrievedFromNetwork = true
        writeGeneration++  // invalidate any in-flight off-lock file read (see applyLoaded)
        // Mirror the expired facts and the hasExpired flag to the shared session.
        StorageComponents.sessionStorageProvider?.invoke()?.let {
            it.updateExpiredSubscriptions(expiredSubscriptions.toExpiredSessionFacts())
            // Set from the full incoming list, not the persisted ten, so truncation never flips
            // this signal.
            it.hasExpiredSubscription = expiredSubscriptions.isNotEmpty()
        }
        save()
        refreshSubscriptionCacheDate()
    }
    // endregion

    // region Lifecycle
    suspend fun loadUserSubscriptions() {
        // Capture the generation BEFORE the off-lock read.
        val generation = currentGeneration()
        publishLoaded(engine.load(createIfMissing = true), generation)
    }

    internal suspend fun publishLoaded(loaded: PLYUserSubscriptions?, generation: Int) {
        // A missing or unreadable file leaves the in-memory state and generation untouched.
        if (loaded == null) return
        // The file stores at most MAX_PERSISTED_EXPIRED expired entries, so
        // reaching that bound means the list may have been truncated.
        val truncated = loaded.expiredSubscriptions.size >= MAX_PERSISTED_EXPIRED
        // The derived flags are set on the loaded payload even if this
        // generation is discarded below.
        deriveRetrievedFromNetwork(loaded)
        // Reaching the bound alone sets the flag: exactly ten expired entries on disk is treated
        // as possibly truncated even if the user only ever had ten.
        loaded.expiredMayBeTruncated = truncated
        // Rebuild the dropped catalogue so offer-dependent fields
        // (`availableOfferType`) resolve.
        StorageComponents.subscriptionsReshaper?.invoke(loaded)
        // Mutation of the loaded payload above happens before this check, so a discarded payload
        // has still been reshaped; it is only dropped, never half-applied.
        if (!applyLoaded(loaded, generation)) {
            // A clear() ran while we were reading off-lock: discard the
            // resuscitated subscriptions rather than undo the purge.
            PortHolder.loggerPort.internalLog(
                "User subscriptions were cleared while the file was being read, discarding it"
            )
            return
        }
        PortHolder.loggerPort.internalLog("User subscriptions loaded successfully")
    }

    fun close() {}
    // endregion

    // region Session sync
    fun refreshHasExpiredSubscription() {
        synchronized(lock) {
            // Reads the in-memory list, which after a load holds at most ten entries but is
            // non-empty exactly when the persisted list was.
            StorageComponents.sessionStorageProvider?.invoke()?.hasExpiredSubscription =
                userSubscriptions.expiredSubscriptions.isNotEmpty()
        }
    }

    fun clear() {
        synchronized(lock) {
            userSubscriptions.activeSubscriptions.clear()
            userSubscriptions.expiredSubscriptions.clear()
            userSubscriptions.expiredMayBeTruncated = false
            // False rather than null, so a later load of an empty file is not re-derived, and a
            // later setActiveSubscriptions keeps it false.
            userSubscriptions.allSubscriptionsRetrievedFromNetwork = false
            // Invalidate any in-flight off-lock file read: without this bump a
            // load already past its read would resuscitate the pre-clear file
            // (see applyLoaded).
            writeGeneration++
            // Subscriptions are gone: reset the last subscription call date.
            StorageComponents.sharedStorageProvider?.invoke()?.lastCallSubscription = null
            // The cleared state is persisted immediately so a restart does not reload the
            // pre-clear file.
            save()
        }
    }
    // endregion

    // region Persistence form
    private fun save() {
        // The snapshot is built under the lock when the engine asks for it, so a save reflects the
        // in-memory state at serialization time, and setters can call save() while still holding
        // the lock because the lambda re-enters the same monitor.
        engine.save { synchronized(lock) { persistedForm(userSubscriptions) } }
    }

    // offers dropped, bounded expired list
    internal fun persistedForm(subscriptions: PLYUserSubscriptions): PLYUserSubscriptions =
        PLYUserSubscriptions(
            expiredSubscriptions = subscriptions.expiredSubscriptions
                .sortedByDescending { it.data.nextRenewalAt ?: it.data.purchasedAt }
                .take(MAX_PERSISTED_EXPIRED)
                .mapTo(ArrayList()) { it.withoutCatalog() },
            activeSubscriptions = subscriptions.activeSubscriptions.mapTo(ArrayList()) { it.withoutCatalog() },
            allSubscriptionsRetrievedFromNetwork = subscriptions.allSubscriptionsRetrievedFromNetwork
        )

    /**
     * Drop the product's plan catalogue for disk.
     */
    private fun PLYSubscriptionData.withoutCatalog(): PLYSubscriptionData =
        copy(data = data.copy(), product = product.copy(plans = emptyList()))
    // endregion
}
