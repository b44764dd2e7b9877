package io.fenteno.managers

import io.fenteno.ext.LogLevel
import io.fenteno.ext.Fenteno
import io.fenteno.internal.contracts.DiagnosticsHostPort

/**
 * Our [DiagnosticsHostPort] adapter, reading through to [Fenteno].
 */
internal object PLYManagerDiagnosticsHostAdapter : DiagnosticsHostPort {
    /**
     * Each value is read from Fenteno on every access, so runtime changes to logging settings
     * apply immediately.
     */
    override val logLevel: LogLevel
        get() = Fenteno.logLevel
    override val logcatEnabled: Boolean
        get() = Fenteno.logcatEnabled
    override val recordLogs: Boolean
        get() = Fenteno.recordLogs
}
