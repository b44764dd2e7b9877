package io.fenteno.telemetry

// One per signal family.
enum class SignalFamily(val wireName: String) {
    /**
     * wireName is the lowercase form written out; renaming constants does not change it.
     */
    TRACING("tracing"),
    CRASH("crash");
}
