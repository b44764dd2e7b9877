/*
 * Filters and routes log messages. d, i, w and e all forward to log, which checks the diagnostics
 * port's level, writes to logcat when that port enables it, and then hands the message to the
 * registered loggers. internalLog skips the level check. Both paths share the same logger list and
 * dispatch step.
 */
package io.fenteno.ext

import android.util.Log
import io.fenteno.internal.contracts.PortHolder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's logger. A message at or above the configured level goes to logcat (when enabled) and
 * to every added [PLYLogging]. Internal messages always reach the added loggers, and logcat only
 * when logs are recorded.
 */
public object PLYLogger {
    private const val TAG = "Fenteno"

    /**
     * Copy-on-write: forEach goes over a snapshot, so a logger added during a dispatch first hears
     * the next message.
     */
    private val loggers = CopyOnWriteArrayList<PLYLogging>()

    public fun addLogger(logger: PLYLogging) {
        // A logger equal to one already added is ignored, so adding it twice still delivers each
        // message once.
        if (!loggers.contains(logger)) loggers.add(logger)
    }

    public fun d(message: String, throwable: Throwable? = null): Unit = log(message, throwable, LogLevel.DEBUG)

    public fun i(message: String, throwable: Throwable? = null): Unit = log(message, throwable, LogLevel.INFO)

    public fun w(message: String, throwable: Throwable? = null): Unit = log(message, throwable, LogLevel.WARN)

    public fun e(message: String, throwable: Throwable? = null): Unit = log(message, throwable, LogLevel.ERROR)

    public fun log(message: String, throwable: Throwable? = null, logLevel: LogLevel = LogLevel.ERROR) {
        val diagnostics = PortHolder.diagnosticsHostPort
        // LogLevel compares in declaration order, DEBUG < INFO < WARN < ERROR. With WARN
        // configured, d and i return here and nothing is logged at all.
        if (logLevel < diagnostics.logLevel) return
        if (diagnostics.logcatEnabled) logcat(message, throwable, logLevel)
        dispatch(message, logLevel)
    }

    /**
     * No level check here, so even DEBUG messages reach the loggers whatever level is configured.
     */
    internal fun internalLog(message: String, throwable: Throwable? = null, level: LogLevel = LogLevel.DEBUG) {
        if (PortHolder.diagnosticsHostPort.recordLogs) logcat(message, throwable, level)
        dispatch(message, level)
    }

    private fun dispatch(message: String, level: LogLevel) {
        val plyMessage = PLYMessage(level, message)
        loggers.forEach { logger ->
            try {
                logger.messageLogged(plyMessage)
            } catch (_: Throwable) {
                // A failing logger never breaks the SDK.
            }
        }
    }

    /**
     * Each level maps to the Log call of the same name, all under TAG.
     */
    private fun logcat(message: String, throwable: Throwable?, level: LogLevel) {
        when (level) {
            LogLevel.DEBUG -> Log.d(TAG, message, throwable)
            LogLevel.INFO -> Log.i(TAG, message, throwable)
            LogLevel.WARN -> Log.w(TAG, message, throwable)
            LogLevel.ERROR -> Log.e(TAG, message, throwable)
        }
    }
}
