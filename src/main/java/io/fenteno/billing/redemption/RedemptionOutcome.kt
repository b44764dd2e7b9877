package io.fenteno.billing.redemption

import io.fenteno.ext.PLYAlertMessage
import io.fenteno.ext.PLYEvent
import io.fenteno.models.PLYError
import io.fenteno.models.PLYErrorEnvelope
import io.fenteno.models.PLYSubscriptionData
import io.fenteno.models.PLYWebRedemptionContext
import io.fenteno.models.PLYWebRedemptionResult
import io.fenteno.models.RedemptionProperties
import io.fenteno.models.RedemptionPurchaseContext

/**
 * Terminal outcome of one redemption attempt — the shared payload behind every surface.
 *
 * Each variant maps itself to every surface:
 * - [toAlert] → the UI alert ([PLYAlertMessage])
 * - [toEvent] → the `REDEMPTION_*` SDK lifecycle event ([PLYEvent])
 * - [toResult] → the typed [PLYWebRedemptionResult]
 * - [logLabel] → the Logger audit string
 *
 * @internal
 */
internal sealed class RedemptionOutcome {
    /** Stable telemetry `terminal` tag for the `redemption_attempted` record. */
    abstract val telemetryTerminal: String

    /** Audit label rendered by the Logger on every terminal: e.g. `success(replay=false)`, `expired(hintPresent=true)`. */
    abstract val logLabel: String

    /**
     * Alert to display. [onDismiss] is invoked when the user taps the alert's dismiss button.
     */
    abstract fun toAlert(onDismiss: (() -> Unit)? = null): PLYAlertMessage

    /** SDK lifecycle event for the host `eventListener`. */
    abstract fun toEvent(token: String): PLYEvent

    /** Typed result returned to the redemption caller. */
    abstract fun toResult(): PLYWebRedemptionResult

    /** Redeemed and entitlements updated — also the idempotent-replay outcome ([replay] = true). */
    data class Success(
        val redemption: RedemptionProperties,
        val subscription: PLYSubscriptionData? = null,
        val replay: Boolean = false,
    ) : RedemptionOutcome() {
        override val telemetryTerminal: String = "success"
        /**
         * A replay still counts as success for telemetry and alerts; only this label and the
         * result's replay flag tell the two apart.
         */
        override val logLabel: String = "success(replay=$replay)"
        override fun toAlert(onDismiss: (() -> Unit)?): PLYAlertMessage = PLYAlertMessage.RedemptionSuccess(onDismiss)
        /**
         * The event carries the caller's token rather than whatever token the stored redemption
         * held, so listeners always see the token that was actually redeemed.
         */
        override fun toEvent(token: String): PLYEvent = PLYEvent.RedemptionConsumed(redemption.copy(token = token))
        override fun toResult(): PLYWebRedemptionResult =
            PLYWebRedemptionResult.Success(
                PLYWebRedemptionContext(subscription = subscription),
                replay = replay,
            )
    }

    /** Redemption link expired — a fresh link has been sent to [PLYErrorEnvelope.emailHint]. */
    data class Expired(val error: PLYErrorEnvelope) : RedemptionOutcome() {
        override val telemetryTerminal: String = "expired"
        /**
         * Only the presence of the hint is logged, never the address itself.
         */
        override val logLabel: String = "expired(hintPresent=${error.emailHint != null})"
        override fun toAlert(onDismiss: (() -> Unit)?): PLYAlertMessage = PLYAlertMessage.RedemptionExpired(error.emailHint, onDismiss)
        override fun toEvent(token: String): PLYEvent =
            PLYEvent.RedemptionFailed(
                code = EXPIRED_REDEMPTION_TOKEN,
                message = error.message ?: "Redemption link has expired.",
                token = token,
            )
        override fun toResult(): PLYWebRedemptionResult =
            PLYWebRedemptionResult.Failure(
                errorCode = EXPIRED_REDEMPTION_TOKEN,
                errorMessage = (error.message ?: "Redemption link has expired.") +
                    " A new link was sent" + (error.emailHint?.let { " to $it" } ?: "") + ".",
            )
    }

    /** Redemption link was invalid. */
    data class Invalid(val error: PLYErrorEnvelope) : RedemptionOutcome() {
        override val telemetryTerminal: String = "invalid"
        override val logLabel: String = "invalid"
        override fun toAlert(onDismiss: (() -> Unit)?): PLYAlertMessage = PLYAlertMessage.RedemptionInvalid(onDismiss)
        override fun toEvent(token: String): PLYEvent =
            PLYEvent.RedemptionFailed(
                code = INVALID_REDEMPTION_TOKEN,
                message = error.message ?: "Redemption link is not valid.",
                token = token,
            )
        override fun toResult(): PLYWebRedemptionResult =
            PLYWebRedemptionResult.Failure(
                errorCode = INVALID_REDEMPTION_TOKEN,
                errorMessage = error.message ?: "Redemption link is not valid.",
            )
    }

    /**
     * Any other backend `code` (e.g. `CANNOT_REGISTER_USER`, an unknown code) or none at all —
     * [error] carries the raw envelope / a `null` [PLYErrorEnvelope.code].
     * [purchaseContext] accompanies a `CANNOT_REGISTER_USER`-orphaned purchase in the failure event.
     */
    data class GenericError(val error: PLYErrorEnvelope = PLYErrorEnvelope(), val purchaseContext: RedemptionPurchaseContext? = null) : RedemptionOutcome() {
        override val telemetryTerminal: String = "generic_error"
        /**
         * A missing backend code is logged as "none", while the event and result pass the null
         * code through unchanged.
         */
        override val logLabel: String = "genericError(code=${error.code ?: "none"})"
        /**
         * The alert is always the generic unknown error, whatever backend code or message arrived.
         */
        override fun toAlert(onDismiss: (() -> Unit)?): PLYAlertMessage = PLYAlertMessage.InAppError(PLYError.Unknown(), onDismiss)
        /**
         * Only this variant forwards a purchase context, so an orphaned purchase stays visible to
         * the host listener.
         */
        override fun toEvent(token: String): PLYEvent =
            PLYEvent.RedemptionFailed(
                code = error.code,
                message = error.message ?: "Redemption failed.",
                token = token,
                purchaseContext = purchaseContext,
            )
        override fun toResult(): PLYWebRedemptionResult =
            PLYWebRedemptionResult.Failure(
                errorCode = error.code,
                errorMessage = error.message ?: "Redemption failed.",
            )
    }

    /** The transport could not reach the backend (maps to [PLYError.Network]). */
    object NetworkError : RedemptionOutcome() {
        override val telemetryTerminal: String = "network_error"
        override val logLabel: String = "networkError"
        /**
         * The network error is built with a null cause, so the alert carries no underlying
         * exception.
         */
        override fun toAlert(onDismiss: (() -> Unit)?): PLYAlertMessage = PLYAlertMessage.InAppError(PLYError.Network(null), onDismiss)
        /**
         * Code is null here as in a code-less generic error; the fixed message is what tells a
         * transport failure apart.
         */
        override fun toEvent(token: String): PLYEvent =
            PLYEvent.RedemptionFailed(
                code = null,
                message = "Redemption request could not reach the server.",
                token = token,
            )
        override fun toResult(): PLYWebRedemptionResult =
            PLYWebRedemptionResult.Failure(
                errorCode = null,
                errorMessage = "Redemption request could not reach the server.",
            )
    }

    /**
     * These strings must match the backend codes exactly, since the failure events and results
     * hand them to the host unchanged.
     */
    companion object {
        /** The typed backend error codes the surfaces key off. */
        const val EXPIRED_REDEMPTION_TOKEN = "EXPIRED_REDEMPTION_TOKEN"
        const val INVALID_REDEMPTION_TOKEN = "INVALID_REDEMPTION_TOKEN"
        const val CANNOT_REGISTER_USER = "CANNOT_REGISTER_USER"
    }
}
