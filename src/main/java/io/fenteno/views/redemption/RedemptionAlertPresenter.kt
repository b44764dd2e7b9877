/*
 * Shows one redemption outcome alert at a time. present checks that the activity is live,
 * dismisses the alert it showed before, then shows the new one and remembers it weakly so the next
 * call can replace it.
 */
package io.fenteno.views.redemption

import android.app.Activity
import android.app.AlertDialog

import io.fenteno.common.displayDialog
import io.fenteno.common.isLive
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYLogger

import java.lang.ref.WeakReference

internal class RedemptionAlertPresenter {

    /**
     * Weak, so this presenter does not keep a finished activity's dialog alive.
     */
    private var displayed: WeakReference<AlertDialog>? = null

    fun present(alert: PLYAlertMessage, activity: Activity?): Boolean {
        if (!activity.isLive()) {
            PLYLogger.internalLog(
                "[Redemption] cannot display outcome alert: no live activity (outcome will be retained).",
                level = LogLevel.WARN,
            )
            // False means nothing was shown and the remembered alert is left untouched.
            return false
        }
        PLYLogger.internalLog("[Redemption] showing outcome alert dialog.")
        dismissDisplayed()
        val dialog = activity.displayDialog(alert, cancelable = false) {
            alert.onDismiss?.invoke()
        }
        displayed = WeakReference(dialog)
        return true
    }

    private fun dismissDisplayed() {
        val dialog = displayed?.get()
        // Cleared before dismissing, so a failed dismiss leaves no stale reference; the failure is
        // only logged and present still shows the new alert.
        displayed = null
        if (dialog != null && dialog.isShowing) {
            try {
                dialog.dismiss()
                PLYLogger.internalLog("[Redemption] replaced the outcome alert on screen.")
            } catch (e: Throwable) {
                PLYLogger.internalLog(
                    "[Redemption] unable to dismiss the previous outcome alert.",
                    e,
                    level = LogLevel.WARN,
                )
            }
        }
    }
}
