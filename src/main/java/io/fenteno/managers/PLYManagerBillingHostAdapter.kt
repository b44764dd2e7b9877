/*
 * Exposes PLYManager's pending purchase tokens, internal subscriptions, vendor user ID, products,
 * plan update policies, initialization state and context to billing code through BillingHostPort.
 * Each member reads through to PLYManager, its storage or its configuration at the moment of
 * access and keeps no copy.
 */
package io.fenteno.managers

import io.fenteno.internal.contracts.BillingHostPort
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlanUpdatePolicy
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData

/**
 * Our [BillingHostPort] adapter, reading through to [PLYManager].
 */
internal object PLYManagerBillingHostAdapter : BillingHostPort {
    /**
     * Pending tokens are read from storage on each access, so savePendingToken and
     * removePendingToken are reflected in the next read.
     */
    override val pendingTokens: List<String>
        get() = PLYManager.storage.getPendingTokens()
    /**
     * This annotation declares PLYError.Network as a checked exception for Java callers of the
     * suspend function.
     */
    @Throws(PLYError.Network::class)
    override suspend fun getInternalUserSubscriptions(): List<PLYSubscriptionData> =
        PLYManager.getInternalUserSubscriptions()
    override fun savePendingToken(token: String) = PLYManager.storage.savePendingToken(token)
    override fun removePendingToken(token: String) = PLYManager.storage.removePendingToken(token)

    override val vendorUserId: String?
        get() = PLYManager.storage.vendorUserId

    override val products: List<PLYProduct>
        get() = PLYManager.products

    /**
     * The upgrade, equal-tier and downgrade policies are read from the current configuration on
     * each access.
     */
    override val policyUpgrade: PLYPlanUpdatePolicy
        get() = PLYManager.configuration.policyUpgrade
    override val policyEqgrade: PLYPlanUpdatePolicy
        get() = PLYManager.configuration.policyEqgrade
    override val policyDowngrade: PLYPlanUpdatePolicy
        get() = PLYManager.configuration.policyDowngrade

    override val isInitialized: Boolean
        get() = PLYManager.isInitialized()
    /**
     * safeContext may be null, while requireContext returns a non-null Context.
     */
    override val safeContext: android.content.Context?
        get() = PLYManager.safeContext
    override fun requireContext(): android.content.Context = PLYManager.requireContext()
}
