package io.fenteno.models

/**
 * The error the backend answered with: its code (e.g. `EXPIRED_REDEMPTION_TOKEN`), its message
 * and the hint of the e-mail address a new link was sent to; all null when the body had none.
 */
data class PLYErrorEnvelope(
    val code: String? = null,
    val message: String? = null,
    val emailHint: String? = null,
)
