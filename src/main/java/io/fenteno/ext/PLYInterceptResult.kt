package io.fenteno.ext

/**
 * Answer of an action interceptor: SUCCESS and FAILED end the action with that result, NOT_HANDLED
 * lets the SDK run it.
 */
enum class PLYInterceptResult {
    SUCCESS,
    FAILED,
    NOT_HANDLED,
}
