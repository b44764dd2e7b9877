package io.fenteno.common

import android.app.Activity
import android.app.AlertDialog
import io.fenteno.ext.PLYAlertMessage
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

/**
 * True when the activity exists and is neither finishing nor destroyed, so a dialog can be shown
 * on it.
 */
@OptIn(ExperimentalContracts::class)
internal fun Activity?.isLive(): Boolean {
    // Lets callers use the receiver as non-null once isLive() returns true, as the code below
    // does.
    contract { returns(true) implies (this@isLive != null) }
    return this != null && !isFinishing && !isDestroyed
}

/**
 * Shows [alert] with a single OK button; [onDismiss] runs once the dialog is dismissed, whatever
 * closed it. Returns null, showing nothing, when the activity is not live.
 */
internal fun Activity?.displayDialog(
    alert: PLYAlertMessage,
    cancelable: Boolean = true,
    onDismiss: (() -> Unit)? = null,
): AlertDialog? {
    if (!isLive()) return null
    // The OK button has no listener of its own: it closes the dialog, which runs onDismiss. With
    // cancelable false, neither back nor a tap outside closes it.
    return AlertDialog.Builder(this)
        .setTitle(alert.title(this))
        .setMessage(alert.message(this))
        .setCancelable(cancelable)
        .setPositiveButton(android.R.string.ok, null)
        .setOnDismissListener { onDismiss?.invoke() }
        .show()
}
