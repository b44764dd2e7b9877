/*
 * Diagnostics settings in effect before a real host is wired: each getter calls
 * warnPortAccessedBeforeWiring, then yields ERROR level, logcat enabled and recording off.
 */
package io.fenteno.internal.contracts

import io.fenteno.ext.LogLevel

internal object NoOpDiagnosticsHostPort : DiagnosticsHostPort {
    /**
     * run lets the getter make the warning call before yielding its value, and since nothing is
     * cached the call repeats on every read.
     */
    override val logLevel: LogLevel get() = run {
        warnPortAccessedBeforeWiring("DiagnosticsHostPort.logLevel")
        LogLevel.ERROR
    }
    override val logcatEnabled: Boolean get() = run {
        warnPortAccessedBeforeWiring("DiagnosticsHostPort.logcatEnabled")
        true
    }
    override val recordLogs: Boolean get() = run {
        warnPortAccessedBeforeWiring("DiagnosticsHostPort.recordLogs")
        false
    }
}
