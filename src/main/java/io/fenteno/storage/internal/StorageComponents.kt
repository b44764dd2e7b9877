package io.fenteno.storage.internal

import io.fenteno.models.PLYPlan
import io.fenteno.storage.PLYSessionStorage
import io.fenteno.storage.PLYStorage
import io.fenteno.storage.userSubscriptions.PLYUserSubscriptions

/**
 * Process-wide, optional hooks shared with the storage layer.
 * Each hook is `null` until it has been registered.
 */
internal object StorageComponents {

    /**
     * Suspending hook that receives the user subscriptions.
     */
    @Volatile
    public var subscriptionsReshaper: (suspend (PLYUserSubscriptions) -> Unit)? = null

    /**
     * Product-id → plan resolver.
     */
    @Volatile
    public var planResolver: (suspend (productId: String) -> PLYPlan?)? = null

    /**
     * Provides the session storage instance.
     */
    @Volatile
    public var sessionStorageProvider: (() -> PLYSessionStorage)? = null

    /**
     * Provides the shared storage instance.
     */
    @Volatile
    public var sharedStorageProvider: (() -> PLYStorage)? = null
}
