package io.fenteno.telemetry

// Detected build environment. `isPreProduction` is true for the two
// unambiguous dev environments (emulator, debuggable).
enum class BuildEnvironment {
    emulator,
    localDev,
    sideloaded,
    play,
    unknown;

    /**
     * Only emulator and localDev count; sideloaded, play and unknown are treated as production.
     */
    val isPreProduction: Boolean
        get() = (this == emulator) || (this == localDev)
}
