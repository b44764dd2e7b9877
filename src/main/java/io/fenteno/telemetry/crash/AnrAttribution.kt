package io.fenteno.telemetry.crash

/**
 * Attribution type applied to an ANR trace during post-crash processing.
 *
 * Determines which SDK frame (if any) was the direct cause of the ANR, or whether
 * an SDK frame appeared anywhere in the main-thread call stack.
 */
enum class AnrAttribution(val wireValue: String) {
    /** The leaf-most non-framework frame in the main-thread stack is a Fenteno class. */
    FaultingFrame("faulting_frame"),

    /** A Fenteno frame appears somewhere in the main-thread stack, but not as the leaf-most app frame. */
    InStack("in_stack"),
}
