package io.fenteno.models

import io.fenteno.network.PLYJsonProvider
import kotlinx.serialization.SerializationException

/**
 * Reads the error body the backend answers a failed call with:
 * `{"error": {"code": …, "message": …}, "email_hint": …}`.
 */
internal object PLYApiErrorResponse {

    /** The body's error, or null when the body is missing or unreadable. */
    fun parseError(body: String?): PLYApiError? = parse(body)?.error

    /** The body's code, message and e-mail hint; all null when the body is missing or unreadable. */
    fun parseErrorEnvelope(body: String?): PLYErrorEnvelope {
        val parsed = parse(body)
        // Each field is null on its own when the body lacks it, not only when parsing fails.
        return PLYErrorEnvelope(
            code = parsed?.error?.code,
            message = parsed?.error?.message,
            emailHint = parsed?.emailHint,
        )
    }

    private fun parse(body: String?): RedemptionErrorBody? {
        // A null or blank body is never handed to the decoder.
        if (body.isNullOrBlank()) return null
        return try {
            PLYJsonProvider.json.decodeFromString(RedemptionErrorBody.serializer(), body)
        } catch (_: SerializationException) {
            null
        }
    }
}

/** The error as one line for logs and [PLYError.Network]: `code: message`. */
internal fun PLYApiError.format(): String =
    listOfNotNull(code, message).joinToString(": ")
