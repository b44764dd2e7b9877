package io.fenteno.ext

/**
 * Logs this message at [level] with a link to the documentation page at [url].
 */
internal fun String.toLog(url: String, level: LogLevel) {
    // Sent without a throwable and filtered by the configured level, like any public message.
    PLYLogger.log("$this (see $url)", null, level)
}
