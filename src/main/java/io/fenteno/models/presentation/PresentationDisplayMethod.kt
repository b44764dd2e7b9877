package io.fenteno.models.presentation

/**
 * Ways a presentation can be shown; the shown code gives no further meaning for each value.
 */
enum class PresentationDisplayMethod {
    CONTROLLER,

    FETCH_CONTROLLER,

    FETCH_DISPLAY,

    FETCH_FRAGMENT
}
