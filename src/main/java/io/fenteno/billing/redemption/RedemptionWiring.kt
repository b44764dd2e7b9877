package io.fenteno.billing.redemption

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

import io.fenteno.common.fentenoScope
import io.fenteno.managers.PLYCampaignManager
import io.fenteno.managers.PLYManager

import kotlinx.coroutines.launch

/**
 * Builds the SDK's [RedemptionManager]: once a flow settles, its persisted token is dropped and
 * the campaign events deferred meanwhile are replayed; the app's resumed activities reach
 * [RedemptionManager.onForegroundActivity].
 */
internal fun createRedemptionManager(context: Context?): RedemptionManager =
    RedemptionManager().also { manager ->
        manager.addOnSettledListener {
            // Clearing the token keeps the next launch from resuming a flow that already settled.
            PLYManager.storage.pendingRedemptionToken = null
            fentenoScope.launch { PLYCampaignManager.drainDeferredEvents() }
        }
        (context?.applicationContext as? Application)?.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                // Only resumes are forwarded. With no context, or one whose application context is
                // not an Application, no activity reaches the manager.
                override fun onActivityResumed(activity: Activity) = manager.onForegroundActivity(activity)
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
                override fun onActivityStarted(activity: Activity) = Unit
                override fun onActivityPaused(activity: Activity) = Unit
                override fun onActivityStopped(activity: Activity) = Unit
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
                override fun onActivityDestroyed(activity: Activity) = Unit
            }
        )
    }

/**
 * Redeems [token] from a redeem deeplink, keeping it persisted while its flow runs so that a
 * launch that ends before the flow settles resumes it ([resumePendingRedemption]).
 */
internal fun redeemFromDeeplink(token: String, auid: String?, activity: Activity?) {
    val manager = PLYManager.redemptionManager
    // A redeem arriving while a flow runs is ignored (first-wins), so it must not replace the token.
    if (!manager.isInProgress()) PLYManager.storage.pendingRedemptionToken = token
    manager.redeem(token, auid, activity)
}

/** Resumes, on start, the redemption a previous launch left unsettled. */
internal fun resumePendingRedemption() {
    // Nothing is resumed while no token is stored, as after a flow settled.
    val token = PLYManager.storage.pendingRedemptionToken ?: return
    // No auid or activity is known at start, so both are null; the trigger marks the flow as
    // resumed from a launch.
    PLYManager.redemptionManager.redeem(token, null, null, RedemptionTrigger.LaunchResume)
}
