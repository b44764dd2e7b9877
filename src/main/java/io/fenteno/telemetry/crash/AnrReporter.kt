package io.fenteno.telemetry.crash

import android.app.ApplicationExitInfo
import android.os.Build
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Startup-time ANR harvester. On first eligible call it reads the historical
 * ApplicationExitInfo ANR records, de-duplicates them, reports each new ANR
 * best-effort, and marks it reported only once delivery calls back.
 *
 * The ApplicationExitInfo source, trace reading and delivery all go through injectable
 * lambdas for unit testing.
 */

class AnrReporter(
    private val recordSource: AnrExitRecordSource,
    private val isEligible: () -> Boolean,
    private val isAlreadyReported: (String) -> Boolean,
    private val markReported: (String) -> Unit,
    private val report: (AnrProcessedRecord, Long, () -> Unit) -> Unit,
    private val sdkInt: Int = Build.VERSION.SDK_INT
) {
    private val hasRun = AtomicBoolean(false)

    // API <30 → nothing (the ANR reason doesn't exist).
    fun reportIfEligible() {
        // The check on hasRun comes last, so an ineligible or pre-R call does not use up the
        // single run and a later eligible call can still harvest.
        if (sdkInt >= Build.VERSION_CODES.R && isEligible() && hasRun.compareAndSet(false, true)) {
            val records = runCatching { recordSource.read() }.getOrElse { emptyList() }
            // Each record is isolated; one failing record does not stop the rest.
            for (r in records) runCatching { reportOne(r) }
        }
    }

    private fun reportOne(r: AnrExitRecord) {
        if (r.reason != ApplicationExitInfo.REASON_ANR) return
        // Timestamp plus pid is the dedup key, e.g. "1700000000000:4321".
        val key = "${r.timestampMillis}:${r.pid}"
        if (isAlreadyReported(key)) return

        // The trace is read only after the cheap reason/dedup filters.
        val traceText: String? = r.traceProvider()
        val processed = AnrRecordProcessor.process(traceText, r.description)
        if (processed == null) {
            // A readable trace that can't be attributed is marked so it isn't processed again;
            // a missing or blank trace is kept for a future retry.
            val traceUnreadable = traceText.isNullOrBlank()
            // Marking only readable traces stops a permanently unattributable ANR from being
            // parsed on every startup.
            if (!traceUnreadable) {
                markReported(key)
            }
            return
        }
        // The key is marked only when delivery invokes the callback; if it never does, the ANR is
        // offered again on a later run.
        report(processed, r.timestampMillis) { markReported(key) }
    }
}
