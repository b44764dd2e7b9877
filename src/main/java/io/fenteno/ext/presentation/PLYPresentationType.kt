package io.fenteno.ext.presentation

/**
 * How a presentation was resolved; the shown code assigns no meaning to each value.
 */
enum class PLYPresentationType {
    NORMAL, FALLBACK, DEACTIVATED, CLIENT
}
