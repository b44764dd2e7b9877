package io.fenteno.ext

import android.content.Context
import io.fenteno.R
import io.fenteno.models.PLYError

/**
 * An alert the SDK shows to the user; [onDismiss] runs when the user closes it.
 */
internal sealed class PLYAlertMessage(val onDismiss: (() -> Unit)?) {

    /**
     * Looked up in the string resources on each call, so the text follows the given context's
     * resources.
     */
    abstract fun title(context: Context): String

    abstract fun message(context: Context): String

    /** The web purchase was redeemed. */
    class RedemptionSuccess(onDismiss: (() -> Unit)? = null) : PLYAlertMessage(onDismiss) {
        override fun title(context: Context): String = context.getString(R.string.ply_redemption_success_title)
        override fun message(context: Context): String = context.getString(R.string.ply_redemption_success_body)
    }

    /** The redemption link expired; a new one was sent, to [emailHint] when known. */
    class RedemptionExpired(val emailHint: String?, onDismiss: (() -> Unit)? = null) : PLYAlertMessage(onDismiss) {
        override fun title(context: Context): String = context.getString(R.string.ply_redemption_expired_title)
        /**
         * With a hint the body is formatted with the hint as its argument. A null hint falls back
         * to the body without one, but an empty hint still takes the formatted body.
         */
        override fun message(context: Context): String =
            emailHint?.let { context.getString(R.string.ply_redemption_expired_body_hint, it) }
                ?: context.getString(R.string.ply_redemption_expired_body)
    }

    /** The redemption link is not valid. */
    class RedemptionInvalid(onDismiss: (() -> Unit)? = null) : PLYAlertMessage(onDismiss) {
        override fun title(context: Context): String = context.getString(R.string.ply_redemption_invalid_title)
        override fun message(context: Context): String = context.getString(R.string.ply_redemption_invalid_body)
    }

    /** An in-app error; shows the error's message, or the generic unknown-error text without one. */
    class InAppError(val error: PLYError, onDismiss: (() -> Unit)? = null) : PLYAlertMessage(onDismiss) {
        override fun title(context: Context): String = context.getString(R.string.ply_in_app_error_title)
        /**
         * A null or blank message falls back to the unknown-error text, so the alert never shows
         * an empty body.
         */
        override fun message(context: Context): String =
            error.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.ply_in_app_unknown_error)
    }
}
