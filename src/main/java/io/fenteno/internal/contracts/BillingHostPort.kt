/*
 * Declares what billing code needs from its host: the user id and context, a list of pending
 * tokens with add and remove calls, the product catalog, three plan update policies, an
 * initialization flag, and a suspending fetch of the user's subscriptions.
 */
package io.fenteno.internal.contracts

import android.content.Context
import io.fenteno.models.PLYError
import io.fenteno.models.PLYPlanUpdatePolicy
import io.fenteno.models.PLYProduct
import io.fenteno.models.PLYSubscriptionData

internal interface BillingHostPort {
    val vendorUserId: String?
    val safeContext: Context?
    fun requireContext(): Context
    val pendingTokens: List<String>
    fun savePendingToken(token: String)
    fun removePendingToken(token: String)
    val products: List<PLYProduct>
    val policyUpgrade: PLYPlanUpdatePolicy
    val policyDowngrade: PLYPlanUpdatePolicy
    val policyEqgrade: PLYPlanUpdatePolicy
    val isInitialized: Boolean

    /**
     * The annotation exposes PLYError.Network to Java callers, so the fetch should be expected to
     * fail on network errors.
     */
    @Throws(PLYError.Network::class)
    suspend fun getInternalUserSubscriptions(): List<PLYSubscriptionData>
}
