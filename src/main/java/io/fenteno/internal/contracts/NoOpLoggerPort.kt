/*
 * Logger that drops every message: each method only passes its own member name to
 * warnPortAccessedBeforeWiring, ignoring message, error and level.
 */
package io.fenteno.internal.contracts

import io.fenteno.ext.LogLevel

internal object NoOpLoggerPort : LoggerPort {
    /**
     * Default arguments come from the LoggerPort declarations, because Kotlin forbids overrides to
     * redeclare them.
     */
    override fun internalLog(message: String, error: Throwable?, level: LogLevel) = warnPortAccessedBeforeWiring("LoggerPort.internalLog")
    override fun log(message: String, error: Throwable?, logLevel: LogLevel) = warnPortAccessedBeforeWiring("LoggerPort.log")
    override fun e(message: String, error: Throwable?) = warnPortAccessedBeforeWiring("LoggerPort.e")
    override fun i(message: String, error: Throwable?) = warnPortAccessedBeforeWiring("LoggerPort.i")
    override fun w(message: String, error: Throwable?) = warnPortAccessedBeforeWiring("LoggerPort.w")
}
