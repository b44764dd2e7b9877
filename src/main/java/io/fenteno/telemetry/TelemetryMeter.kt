package io.fenteno.telemetry

import io.fenteno.telemetry.otlp.AnyValue
import io.fenteno.telemetry.otlp.HistogramDataPoint
import io.fenteno.telemetry.otlp.KeyValue
import io.fenteno.telemetry.otlp.OtlpMetric
import io.fenteno.telemetry.otlp.SumDataPoint

/**
 * Accumulates HTTP and operation metrics (latency histograms + error count). Produces a CUMULATIVE snapshot ([snapshot])
 * whose start time is the meter's creation or last [reset] time; [reset] clears the accumulators.
 *
 * HTTP attributes carry the `api_path` and `status`; operation attributes carry `operation`, `success` and any [extraAttributes].
 */
internal class TelemetryMeter(private val clock: () -> Long) {

    /** One attribute dimension set → a distribution (sum/count/bucket counts). */
    private class Histogram {
        private var count: Long = 0
        private var sum: Double = 0.0
        private var min: Double? = null
        private var max: Double? = null
        /**
         * One more slot than bounds for the overflow bucket, as OTLP explicit-bucket histograms
         * require.
         */
        private val bucketCounts = LongArray(BOUNDS.size + 1)

        fun record(value: Double) {
            count += 1
            sum += value
            // Min and max stay null until the first record, so an empty histogram reports no min
            // or max.
            min = min?.let { minOf(it, value) } ?: value
            max = max?.let { maxOf(it, value) } ?: value
            // Bucket i counts values <= BOUNDS[i]; values above 30000 go to the overflow slot at
            // BOUNDS.size. E.g. 75.0 lands in index 1, 30001.0 in index 9.
            val index = BOUNDS.indexOfFirst { value <= it }.let { if (it == -1) BOUNDS.size else it }
            bucketCounts[index] += 1
        }

        fun toDataPoint(attributes: List<KeyValue>, start: Long, now: Long): HistogramDataPoint =
            HistogramDataPoint(
                attributes = attributes,
                startTimeUnixNano = start,
                timeUnixNano = now,
                count = count,
                sum = sum,
                bucketCounts = bucketCounts.toList(),
                explicitBounds = BOUNDS,
                min = min,
                max = max
            )
    }

    /**
     * Captured at construction and moved by reset, so the points after a reset start a new
     * cumulative series instead of counting down in the old one.
     */
    private var startTimeUnixNano: Long = OtlpTime.unixNanoFromEpochMillis(clock())
    private val httpDuration = linkedMapOf<Pair<String, String>, Histogram>()
    /**
     * Linked maps keep insertion order, so snapshot points come out in first-recorded order.
     */
    private val httpErrors = linkedMapOf<Pair<String, String>, Long>()
    // Keyed by the (operation, success) dimension pair PLUS any extras.
    private val operationDuration = linkedMapOf<List<Pair<String, String>>, Histogram>()

    private fun httpAttributes(key: Pair<String, String>): List<KeyValue> = listOf(
        KeyValue("fenteno.api.path", AnyValue.StringValue(key.first)),
        KeyValue("status", AnyValue.StringValue(key.second))
    )

    private fun List<Pair<String, String>>.toKeyValues(): List<KeyValue> =
        map { (name, v) -> KeyValue(name, AnyValue.StringValue(v)) }

    fun recordHttpRequestDuration(apiPath: String, status: String, durationMillis: Double) {
        httpDuration.getOrPut(apiPath to status) { Histogram() }.record(durationMillis)
    }

    fun recordHttpRequestError(apiPath: String, status: String) {
        val key = apiPath to status
        // Absent key starts from 0, so the first error records 1.
        httpErrors[key] = (httpErrors[key] ?: 0) + 1
    }

    fun recordOperationDuration(operation: String, success: Boolean, durationMillis: Double, extraAttributes: List<Pair<String, String>>) {
        // Operation and success go first so identical extras in the same order share one
        // histogram; a different extras order creates a separate series.
        val key = buildList {
            add("operation" to operation)
            add("success" to success.toString())
            addAll(extraAttributes)
        }
        operationDuration.getOrPut(key) { Histogram() }.record(durationMillis)
    }

    /** Clears counts and starts the series again from now. */
    fun reset() {
        startTimeUnixNano = OtlpTime.unixNanoFromEpochMillis(clock())
        httpDuration.clear()
        httpErrors.clear()
        operationDuration.clear()
    }

    /** Builds the cumulative metric set from the current accumulators. Empty families are omitted. */
    fun snapshot(): List<OtlpMetric> {
        // All points in one snapshot share this end time.
        val now = OtlpTime.unixNanoFromEpochMillis(clock())
        return buildList {
            if (httpDuration.isNotEmpty()) {
                val points = httpDuration.map { (k, hist) ->
                    hist.toDataPoint(httpAttributes(k), startTimeUnixNano, now)
                }
                add(OtlpMetric.histogram("fenteno.http.request.duration", "ms", points))
            }
            if (httpErrors.isNotEmpty()) {
                val points = httpErrors.map { (k, n) ->
                    SumDataPoint(httpAttributes(k), startTimeUnixNano, now, n)
                }
                // Unit "1" marks a dimensionless count.
                add(OtlpMetric.sum("fenteno.http.request.errors", "1", points))
            }
            if (operationDuration.isNotEmpty()) {
                val points = operationDuration.map { (k, hist) ->
                    hist.toDataPoint(k.toKeyValues(), startTimeUnixNano, now)
                }
                add(OtlpMetric.histogram("fenteno.operation.duration", "ms", points))
            }
        }
    }

    private companion object {
        /** Latency bucket boundaries (ms). */
        val BOUNDS = listOf(50.0, 100.0, 250.0, 500.0, 1000.0, 2500.0, 5000.0, 10000.0, 30000.0)
    }
}
