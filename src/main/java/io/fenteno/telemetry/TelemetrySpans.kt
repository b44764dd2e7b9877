package io.fenteno.telemetry

import kotlinx.coroutines.CancellationException

/**
 * Runs [block] inside the operation span [name]. The span is pushed on the controller's operation
 * stack, so operations and HTTP requests started inside [block], on whichever thread or
 * dispatcher, are parented by it. It ends with success when [block] returns, as failed when it
 * throws, and is abandoned (not reported) when the coroutine is cancelled. A null controller
 * just runs [block].
 */
internal suspend fun <T> withPropagatedSpan(
    controller: TelemetryController?,
    name: String,
    block: suspend () -> T,
): T {
    val handle = controller?.operationStart(name)
    val result = try {
        block()
    } catch (e: CancellationException) {
        controller?.operationAbandon(handle)
        throw e
    } catch (e: Throwable) {
        controller?.operationEnd(handle, success = false, errorDescription = e.message ?: e.javaClass.name)
        throw e
    }
    // With a null controller the handle is null and every controller call here is skipped.
    controller?.operationEnd(handle)
    return result
}
