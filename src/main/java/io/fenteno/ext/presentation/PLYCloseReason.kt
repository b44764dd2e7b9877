package io.fenteno.ext.presentation

/**
 * How a presentation closed, with the string value reported for it.
 */
enum class PLYCloseReason(val value: String) {
    /**
     * The string value is the form reported for each reason; renaming a constant keeps the
     * reported value unchanged.
     */
    BUTTON("button"),
    BACK_SYSTEM("back_system"),
    PROGRAMMATIC("programmatic"),
}
