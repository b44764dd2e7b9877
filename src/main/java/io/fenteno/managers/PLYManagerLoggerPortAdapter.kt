/*
 * Passes every logging call unchanged to PLYLogger, so code that depends only on LoggerPort
 * reaches the shared logger without referring to it directly. The object holds no state, and each
 * of its five methods makes exactly one forwarding call.
 */
package io.fenteno.managers

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.contracts.LoggerPort

/**
 * Default [LoggerPort] adapter that forwards to the Fenteno singleton's
 * [PLYLogger].
 */
internal object PLYManagerLoggerPortAdapter : LoggerPort {
    override fun log(message: String, throwable: Throwable?, logLevel: LogLevel) {
        PLYLogger.log(message, throwable, logLevel)
    }

    override fun internalLog(message: String, throwable: Throwable?, level: LogLevel) {
        PLYLogger.internalLog(message, throwable, level)
    }

    override fun i(message: String, throwable: Throwable?) {
        PLYLogger.i(message, throwable)
    }

    override fun w(message: String, throwable: Throwable?) {
        PLYLogger.w(message, throwable)
    }

    override fun e(message: String, throwable: Throwable?) {
        PLYLogger.e(message, throwable)
    }
}
