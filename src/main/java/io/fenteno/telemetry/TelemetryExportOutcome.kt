package io.fenteno.telemetry

/** Result of one HTTP export attempt, mapped from the response status. */
internal sealed class TelemetryExportOutcome {
    /**
     * `2xx`. [rejectedCount] is the partial-success rejection count reported by the collector
     * (spans / log records / data points), or `0` when none was reported or the body could not
     * be parsed.
     */
    data class Success(val rejectedCount: Long) : TelemetryExportOutcome()

    /**
     * `429`, `502`, `503`, `504`, or a network failure. [retryAfterSeconds] comes from the
     * `Retry-After` header when present.
     */
    data class Retryable(val retryAfterSeconds: Long?) : TelemetryExportOutcome()

    /** Any other status, or `null` [statusCode] when the request could not be built. */
    data class Fatal(val statusCode: Int?) : TelemetryExportOutcome()
}
