/*
 * Exposes the host's logging settings; PortHolder holds NoOp here until a real host is assigned.
 */
package io.fenteno.internal.contracts

import io.fenteno.ext.LogLevel

internal interface DiagnosticsHostPort {
    val logLevel: LogLevel
    val logcatEnabled: Boolean
    val recordLogs: Boolean

    companion object {
        val NoOp: DiagnosticsHostPort = NoOpDiagnosticsHostPort
    }
}
