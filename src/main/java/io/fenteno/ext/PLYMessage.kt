package io.fenteno.ext

/**
 * One SDK log message, as handed to each [PLYLogging] added with [PLYLogger.addLogger].
 */
public data class PLYMessage(
    val logLevel: LogLevel,
    val message: String,
)
