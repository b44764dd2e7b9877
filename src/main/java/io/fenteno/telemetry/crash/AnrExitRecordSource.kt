package io.fenteno.telemetry.crash

/**
 * Injectable seam that supplies historical `ApplicationExitInfo` ANR records,
 * each mapped to an [AnrExitRecord].
 *
 * [AnrReporter] filters by reason and dedup, and processes the raw trace content itself.
 */
fun interface AnrExitRecordSource {
    /**
     * Returns every ANR candidate; failures thrown here are caught by the reporter and treated as
     * an empty list.
     */
    fun read(): List<AnrExitRecord>
}
