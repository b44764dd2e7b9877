package io.fenteno.internal.contracts

import android.content.Context

/**
 * Process-wide slots for the wired ports; each starts at its no-op default until replaced.
 */
internal object PortHolder {
    /**
     * Volatile so a port set on one thread is seen by readers on other threads.
     */
    @Volatile
    var context: Context? = null

    @Volatile
    var loggerPort: LoggerPort = LoggerPort.NoOp

    @Volatile
    var diagnosticsHostPort: DiagnosticsHostPort = DiagnosticsHostPort.NoOp

    @Volatile
    var networkConfiguration: NetworkConfigurationPort = NetworkConfigurationPort.NoOp

    @Volatile
    var storageDependencies: StorageDependenciesPort = StorageDependenciesPort.NoOp
}

// Called by the no-op ports when used before real ports are wired; currently does nothing.
internal fun warnPortAccessedBeforeWiring(member: String) {
}
