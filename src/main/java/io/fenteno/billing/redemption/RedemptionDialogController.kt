/*
 * Shows a blocking progress dialog for a redemption flow and closes it again. The default
 * controller hosts the dialog only on a live FragmentActivity, under one fixed tag, and keeps a
 * weak reference to it. Closing dismisses both that remembered dialog and any dialog found under
 * the tag on the activity passed in, so the dialog can be closed from a different activity than
 * the one that showed it.
 */
package io.fenteno.billing.redemption

import android.app.Activity

import androidx.fragment.app.FragmentActivity

import io.fenteno.common.isLive
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.views.redemption.PLYRedemptionProgressDialogFragment

import java.lang.ref.WeakReference

/**
 * Shows and dismisses the blocking progress dialog of a redemption flow.
 */
internal interface RedemptionDialogController {
    fun show(activity: Activity?, title: String, message: String)
    fun dismiss(activity: Activity?)
}

/**
 * Hosts [PLYRedemptionProgressDialogFragment] on a live [FragmentActivity]; other activities get
 * no dialog.
 */
internal class DefaultRedemptionDialogController : RedemptionDialogController {

    /** The dialog shown last, held weakly; it may live on another activity than the one dismissing. */
    private var shown: WeakReference<PLYRedemptionProgressDialogFragment>? = null

    override fun show(activity: Activity?, title: String, message: String) {
        val host = activity as? FragmentActivity
        if (!host.isLive()) {
            PLYLogger.internalLog("[Redemption] no live activity to host the progress dialog.", level = LogLevel.WARN)
            return
        }
        val manager = host.supportFragmentManager
        // Showing after the state is saved would fail on commit. A dialog already under the tag
        // means one is up, so a second show does nothing.
        if (manager.isStateSaved || manager.findFragmentByTag(TAG) != null) return
        val fragment = PLYRedemptionProgressDialogFragment.newInstance(title, message)
        fragment.show(manager, TAG)
        shown = WeakReference(fragment)
    }

    override fun dismiss(activity: Activity?) {
        // The remembered dialog and the one found by tag are often the same instance; distinct
        // makes sure it is dismissed only once.
        val fragments = listOfNotNull(
            shown?.get(),
            (activity as? FragmentActivity)?.supportFragmentManager?.findFragmentByTag(TAG) as? PLYRedemptionProgressDialogFragment,
        ).distinct()
        // Cleared before dismissing, so the dialog is forgotten even when a dismiss throws.
        shown = null
        fragments.forEach { fragment ->
            try {
                // Allowing state loss lets the dismiss go through after onSaveInstanceState;
                // fragments that are no longer added are skipped.
                if (fragment.isAdded) fragment.dismissAllowingStateLoss()
            } catch (e: Throwable) {
                PLYLogger.internalLog("[Redemption] unable to dismiss the progress dialog.", e, LogLevel.WARN)
            }
        }
    }

    private companion object {
        const val TAG = "PLYRedemptionProgressDialog"
    }
}
