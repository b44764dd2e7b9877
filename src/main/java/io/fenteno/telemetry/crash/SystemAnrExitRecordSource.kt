package io.fenteno.telemetry.crash

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context

/**
 * Real `AnrExitRecordSource` backed by [ActivityManager.getHistoricalProcessExitReasons]
 * (API 30+).
 *
 * Only exits recorded with [ApplicationExitInfo.REASON_ANR] are reported. When
 * the system returns no data, [read] yields `emptyList()` (fail-open; never
 * fake an ANR).
 */
internal class SystemAnrExitRecordSource(
    private val context: Context,
) : AnrExitRecordSource {

    /**
     * Read the ANR exit descriptors reported by Android.
     *
     * Returns `emptyList()` when the activity service is unavailable, when the
     * OS returns no data, or when the query fails — never a phantom row.
     *
     * `traceProvider` reads the trace stream lazily via
     * `ApplicationExitInfo.traceInputStream` and returns `null` on any error.
     */
    override fun read(): List<AnrExitRecord> {
        // A missing or unexpected service yields no records instead of throwing.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE)
            as? ActivityManager ?: return emptyList()
        // null package = this app; pid 0 and limit 0 = every recorded exit.
        // A failing or null result yields no records.
        val raw = runCatching {
            // Call is wrapped because the query may throw; failure becomes an empty list.
            activityManager.getHistoricalProcessExitReasons(null, 0, 0)
        }.getOrNull() ?: return emptyList()
        // Only ANR exits survive the filter; each one is mapped on its own so one failure drops
        // only that record.
        return raw.filter { it.reason == ApplicationExitInfo.REASON_ANR }.mapNotNull { info ->
            // A malformed record must not take down the whole scan.
            runCatching { info.toRecord() }.getOrNull()
        }
    }

    /**
     * Map an `ApplicationExitInfo` to an `AnrExitRecord`.
     *
     * The `traceProvider` lambda reads `info.traceInputStream` lazily.
     */
    private fun ApplicationExitInfo.toRecord(): AnrExitRecord =
        AnrExitRecord(
            reason = reason,
            timestampMillis = timestamp,
            pid = pid,
            description = description,
            traceProvider = { readTrace() },
        )

    /**
     * Read the ANR trace (thread dump) lazily from `ApplicationExitInfo.traceInputStream`.
     *
     * Returns `null` when no trace stream is present, when the trace is empty,
     * or on any read error. The reader is closed in all paths.
     */
    private fun ApplicationExitInfo.readTrace(): String? {
        return runCatching {
            // A null trace stream yields null; use closes the reader even when reading throws.
            traceInputStream?.bufferedReader()?.use { reader ->
                // Read at most MAX_TRACE_CHARS characters; no unbounded
                // allocation on an oversized trace.
                val buf = StringBuilder()
                val cbuf = CharArray(8192)
                // The chunk size shrinks near the limit so the buffer never grows past
                // MAX_TRACE_CHARS characters, for example a final read of 1 000 when 255 000 are
                // already held.
                while (buf.length < MAX_TRACE_CHARS) {
                    val n = reader.read(cbuf, 0, minOf(cbuf.size, MAX_TRACE_CHARS - buf.length))
                    // Zero or end-of-stream stops the loop.
                    if (n <= 0) break
                    buf.append(cbuf, 0, n)
                }
                // An empty trace is reported as null rather than an empty string.
                buf.toString().takeIf { it.isNotEmpty() }
            }
        }.getOrNull()
    }

    companion object {
        /** Maximum number of characters read from one trace. */
        private const val MAX_TRACE_CHARS = 256_000
    }
}
