package io.fenteno.telemetry.crash

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Default uncaught-exception handler that parks an SDK-attributed crash as `crash.json`
 * ([JvmCrashFileStore]) so [JvmCrashReporter] can report it on the next start.
 *
 * It wraps the handler that was installed before it and always hands the crash on to it, so
 * the host's crash handling (and the process death) is unchanged. Everything it does itself is
 * wrapped: a failure while capturing never replaces the original crash.
 */
internal class JvmCrashExceptionHandler(
    private val directoryProvider: () -> File?,
    private val isEligibleNow: () -> Boolean,
    private val openOperationsProvider: () -> List<CrashOpenOperation>,
    private val sessionIdProvider: () -> String?,
) : Thread.UncaughtExceptionHandler {

    private val installed = AtomicBoolean(false)

    @Volatile
    private var previous: Thread.UncaughtExceptionHandler? = null

    /** Installs this handler as the process default; later calls do nothing. */
    fun install() {
        // compareAndSet makes a second install a no-op, even from another thread. Running install
        // twice would store this handler as previous and make uncaughtException call itself.
        if (!installed.compareAndSet(false, true)) return
        previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            // Catching Throwable, errors included, means a failed capture still reaches the
            // previous handler below.
            capture(thread, throwable)
        } catch (_: Throwable) {
            // Never interfere with the host's crash handling.
        }
        // When no handler was installed before, the crash is handed on to no one here.
        previous?.uncaughtException(thread, throwable)
    }

    private fun capture(thread: Thread, throwable: Throwable) {
        // Eligibility is read lock-free: the process is failing and must not block.
        if (!isEligibleNow() || !JvmCrashProcessor.isAttributed(throwable)) return
        // When processing yields nothing, no file is written.
        val processed = JvmCrashProcessor.process(throwable) ?: return
        // Each provider is wrapped on its own, so one failing provider still writes the record,
        // with a null session id or an empty list of operations.
        val record = JvmCrashPersistedRecord(
            attribution = processed.attribution,
            faultingFrame = processed.faultingFrame,
            exceptionType = processed.exceptionType,
            message = processed.message,
            stacktraceJson = processed.stacktraceJson,
            timestampMillis = System.currentTimeMillis(),
            threadId = thread.id,
            threadName = thread.name,
            sessionId = runCatching { sessionIdProvider() }.getOrNull(),
            openOperations = runCatching { openOperationsProvider() }.getOrDefault(emptyList()),
        )
        JvmCrashFileStore.write(directoryProvider(), record.toJson())
    }
}
