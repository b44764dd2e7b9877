package io.fenteno.ext.presentation

/**
 * How a presentation was resolved: CLIENT is drawn by the app, DEACTIVATED has no paywall,
 * FALLBACK is a fallback presentation, NORMAL is any other.
 */
enum class PLYPresentationType {
    NORMAL, FALLBACK, DEACTIVATED, CLIENT
}
