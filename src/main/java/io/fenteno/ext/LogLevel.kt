package io.fenteno.ext

/**
 * Severity of an SDK log message, from the most to the least verbose.
 */
public enum class LogLevel {
    /**
     * Declaration order matters: PLYLogger filters messages by comparing levels, which follows
     * this order.
     */
    DEBUG,
    INFO,
    WARN,
    ERROR
}
