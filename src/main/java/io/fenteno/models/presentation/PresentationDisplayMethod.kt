package io.fenteno.models.presentation

/**
 * Ways a presentation can be shown, kept on its request ([PLYPresentationRequest.displayMethod]).
 */
enum class PresentationDisplayMethod {
    CONTROLLER,

    FETCH_CONTROLLER,

    FETCH_DISPLAY,

    FETCH_FRAGMENT
}
