package io.fenteno.common

import io.fenteno.internal.contracts.PortHolder

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * CoroutineExceptionHandler that logs uncaught coroutine exceptions.
 *
 * Errors raised while logging are swallowed so they never propagate.
 */
internal val coroutinesExceptionHandler = CoroutineExceptionHandler { _, exception ->
    try {
        // Only the message and throwable are logged; the coroutine context is ignored.
        PortHolder.loggerPort.e("Coroutine exception handled: ${exception.message}", exception)
    } catch (e: Throwable) {
        // Silent catch - error logging should never crash the SDK
    }
}
