/*
 * Logs uncaught failures from telemetry coroutines as warnings through the shared logger when
 * installed as a coroutine exception handler.
 */
package io.fenteno.telemetry

import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger

import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Only the throwable's message is logged, without a stack trace; a null message is rendered as the
 * text "null".
 */
internal val TELEMETRY_EXCEPTION_HANDLER: CoroutineExceptionHandler =
    CoroutineExceptionHandler { _, throwable ->
        PLYLogger.internalLog(
            "telemetry: uncaught coroutine failure (${throwable.message})",
            level = LogLevel.WARN,
        )
    }
