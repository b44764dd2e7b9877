package io.fenteno.telemetry.otlp

/**
 * OTLP log severity levels, mapped to the official severity numbers from `logs.proto`.
 *
 * @property number the numeric severity used in `severityNumber`.
 * @property text the textual severity used in `severityText`.
 */
public enum class LogSeverity(
    public val number: Int,
    public val text: String,
) {
    /** Trace-level detail. */
    Trace(1, "TRACE"),

    /** Debug-level detail. */
    Debug(5, "DEBUG"),

    /** Informational message. */
    Info(9, "INFO"),

    /** Recoverable warning. */
    Warn(13, "WARN"),

    /** Error but the application can continue. */
    Error(17, "ERROR"),

    /** Fatal error. */
    Fatal(21, "FATAL"),
}
