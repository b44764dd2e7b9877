package io.fenteno.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.fenteno.ext.PLYLogger

/**
 * True on a television, where links cannot be opened in a browser and are shown instead.
 */
internal fun Context.isTV(): Boolean = deviceType == "TV"

/**
 * Opens a PDF document in the app that handles its url. Outside an activity the viewer starts in a
 * new task; when no app can open it, the failure is logged.
 */
internal fun Context.openPDFUrl(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // Starting an activity from a non-activity context requires a new task; without the flag
    // Android throws.
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // When no app handles the url, the failure is caught and logged here.
    try {
        startActivity(intent)
    } catch (t: Throwable) {
        PLYLogger.e("Unable to open PDF $url", t)
    }
}
