/*
 * Logging contract for internal code, reached through PortHolder.loggerPort, which holds NoOp
 * until a real logger is assigned.
 */
package io.fenteno.internal.contracts

import io.fenteno.ext.LogLevel

internal interface LoggerPort {
    fun internalLog(message: String, error: Throwable? = null, level: LogLevel = LogLevel.DEBUG)
    fun log(message: String, error: Throwable? = null, logLevel: LogLevel = LogLevel.ERROR)

    fun e(message: String, error: Throwable? = null)
    fun i(message: String, error: Throwable? = null)
    /**
     * Unlike e and i, w gives error no default, so every caller must pass it, even as null.
     */
    fun w(message: String, error: Throwable?)

    companion object {
        val NoOp: LoggerPort = NoOpLoggerPort
    }
}
