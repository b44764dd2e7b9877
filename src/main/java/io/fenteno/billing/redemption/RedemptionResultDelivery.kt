package io.fenteno.billing.redemption

import android.os.Handler
import android.os.Looper

import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYWebRedemptionResult

/**
 * Hands [result] to the app's [io.fenteno.ext.PLYWebRedemptionListener] on the main thread; does
 * nothing when the app set no listener.
 */
internal fun deliverRedemptionResultOnMain(result: PLYWebRedemptionResult) {
    val listener = Fenteno.webRedemptionListener ?: return
    // Already on the main thread, the listener runs at once; otherwise the call is posted to the
    // main looper.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        listener.onRedemptionCompleted(result)
    } else {
        Handler(Looper.getMainLooper()).post { listener.onRedemptionCompleted(result) }
    }
}
