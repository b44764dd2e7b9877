package io.fenteno.telemetry.crash

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Startup-time reporter for the crash parked by [JvmCrashExceptionHandler]. On the first
 * eligible call it reads the record from [source] and hands it to [report]; the record is
 * discarded only once delivery calls back, so an undelivered crash is offered again on a later
 * start.
 */
internal class JvmCrashReporter(
    private val source: JvmCrashRecordSource,
    private val isEligible: () -> Boolean,
    private val report: (JvmCrashPersistedRecord, () -> Unit) -> Unit,
) {
    private val hasRun = AtomicBoolean(false)

    fun reportIfEligible() {
        // As in AnrReporter, an ineligible call does not use up the single run.
        if (!isEligible() || !hasRun.compareAndSet(false, true)) return
        // A failed read or a missing record returns here. hasRun stays set, so the read is not
        // retried in this process.
        val record = runCatching { source.read() }.getOrNull() ?: return
        // A failure thrown by report is swallowed, and the record stays on disk until its discard
        // callback runs.
        runCatching { report(record) { source.discard() } }
    }
}
