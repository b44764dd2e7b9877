package io.fenteno.telemetry

/**
 * Sanitize log bodies, attribute values, and URLs BEFORE they enter the telemetry pipeline:
 *
 * - Replace substrings matching a known-sensitive-value snapshot with `[redacted]`; skip
 *   very-short values (< 4 chars → false-redaction noise).
 * - Redact emails and, optionally, base64-looking blobs.
 */
internal object TelemetryLogSanitizer {
    private const val REDACTED = "[redacted]"
    private const val REDACTED_EMAIL = "[redacted:email]"
    private const val REDACTED_BLOB = "[redacted:blob]"
    private const val MIN_SENSITIVE_VALUE_LENGTH = 4

    // Base64-looking run of 64+ chars (tokens/blobs). Conservative to avoid redacting normal words.
    private val blobRegex = Regex("[A-Za-z0-9+/=_\\-.]{64,}")

    // Simple email shape.
    private val emailRegex = Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")

    private fun scrub(
        message: String,
        sensitiveValues: List<String>,
        redactBlobs: Boolean
    ): String {
        var result = message
        // Sensitive values are replaced first, before the email pass, so a value that contains an
        // email becomes "[redacted]" rather than an email tag.
        for (value in sensitiveValues) {
            // Short values like "id" would redact ordinary text, so anything under 4 chars is
            // skipped.
            if (value.length < MIN_SENSITIVE_VALUE_LENGTH) continue
            result = result.replace(value, REDACTED)
        }
        result = emailRegex.replace(result, REDACTED_EMAIL)
        if (redactBlobs) {
            // Blob pass runs last, so a 64+ run containing an earlier "[redacted]" marker is
            // broken by its brackets and not re-matched.
            result = blobRegex.replace(result, REDACTED_BLOB)
        }
        return result
    }

    /**
     * @param sensitiveValues literal values (>= 4 chars) to scrub.
     * @param redactBlobs also strip base64-looking runs. On by default; off for URL redaction.
     */
    internal fun sanitize(
        message: String,
        sensitiveValues: List<String> = emptyList(),
        redactBlobs: Boolean = true
    ): String = scrub(message, sensitiveValues, redactBlobs)

    /**
     * URL variant used by [TelemetryHttpInterceptor]: scrubs sensitive values and emails. Blobs are NOT stripped here.
     */
    internal fun sanitizeUrl(url: String, sensitiveValues: List<String>): String = scrub(url, sensitiveValues, redactBlobs = false)
}
