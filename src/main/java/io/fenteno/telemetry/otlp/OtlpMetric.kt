package io.fenteno.telemetry.otlp

import Uc.H_2

import bf.F_2
import bf.G_2
import bf.d_2
import bf.k_2

/**
 * A single OTLP metric data point set.
 *
 * Owns either histogram or sum (counter) data points, both of which use
 * cumulative aggregation temporality.
 *
 * Use the named factory methods to construct an instance:
 * ```kotlin
 * val m = OtlpMetric.histogram("purchase.network.duration", "ms", listOf(point))
 * val c = OtlpMetric.sum("purchase.network.errors", "1", listOf(point))
 * ```
 */
public class OtlpMetric private constructor(
    private val name: String,
    private val unit: String,
    private val sumDataPoints: List<SumDataPoint>?,
    private val histogramDataPoints: List<HistogramDataPoint>?,
) {
    /**
     * The private constructor plus these factories guarantees exactly one of the two point lists
     * is non-null.
     */
    public companion object {
        /**
         * Creates a histogram metric.
         *
         * @param name metric name.
         * @param unit UCUM unit string, e.g. `"ms"` or `"By"`.
         * @param dataPoints one or more histogram data points to include.
         */
        public fun histogram(
            name: String,
            unit: String,
            dataPoints: List<HistogramDataPoint>,
        ): OtlpMetric =
            OtlpMetric(
                name = name,
                unit = unit,
                sumDataPoints = null,
                histogramDataPoints = dataPoints,
            )

        /**
         * Creates a cumulative monotonic sum (counter) metric.
         *
         * @param name metric name.
         * @param unit UCUM unit string, e.g. `"1"` (dimensionless count).
         * @param dataPoints one or more sum data points to include.
         */
        public fun sum(
            name: String,
            unit: String,
            dataPoints: List<SumDataPoint>,
        ): OtlpMetric =
            OtlpMetric(
                name = name,
                unit = unit,
                sumDataPoints = dataPoints,
                histogramDataPoints = null,
            )
    }

    /**
     * Serializes to the OTLP proto3 JSON representation of a Metric.
     *
     * int64 values (counts, timestamps) within data points are rendered as JSON strings.
     * `description` is always emitted as `""` since the SDK does not populate it.
     *
     * @return a [F_2] with all populated Metric fields.
     */
    public fun toJson(): F_2 =
        G_2().apply {
            k_2.f(this, "name", name)
            k_2.f(this, "description", "")
            k_2.f(this, "unit", unit)
            // Copying the properties into locals lets the null checks smart-cast inside the
            // builder lambdas.
            val sdPoints = sumDataPoints
            val hdPoints = histogramDataPoints
            if (sdPoints != null) {
                k_2.h(this, "sum") { sumObject ->
                    k_2.g(sumObject, "dataPoints") { dataPointsArray ->
                        sdPoints.forEach { point ->
                            dataPointsArray.a(
                                G_2().apply {
                                    b("attributes", point.attributes.toJsonArray())
                                    k_2.f(this, "startTimeUnixNano", point.startTimeUnixNano.toString())
                                    k_2.f(this, "timeUnixNano", point.timeUnixNano.toString())
                                    // The int64 counter value is stringified like timestamps, e.g.
                                    // 42 is emitted as "42".
                                    k_2.f(this, "asInt", point.asInt.toString())
                                }.a(),
                            )
                        }
                        H_2.a
                    }
                    // 2 = cumulative aggregation temporality
                    k_2.e(sumObject, "aggregationTemporality", 2)
                    // Sums are always declared monotonic, so reported values are expected never to
                    // decrease across exports.
                    k_2.d(sumObject, "isMonotonic", true)
                    H_2.a
                }
            }
            if (hdPoints != null) {
                k_2.h(this, "histogram") { histogramObject ->
                    k_2.g(histogramObject, "dataPoints") { dataPointsArray ->
                        hdPoints.forEach { point ->
                            dataPointsArray.a(
                                G_2().apply {
                                    b("attributes", point.attributes.toJsonArray())
                                    k_2.f(this, "startTimeUnixNano", point.startTimeUnixNano.toString())
                                    k_2.f(this, "timeUnixNano", point.timeUnixNano.toString())
                                    // count is int64 and therefore quoted, while sum below is a
                                    // double and stays a JSON number.
                                    k_2.f(this, "count", point.count.toString())
                                    k_2.e(this, "sum", point.sum)
                                    // Each bucket count is int64 and emitted as a string;
                                    // bucketCounts normally holds one more entry than
                                    // explicitBounds, covering the overflow bucket above the last
                                    // bound.
                                    k_2.g(this, "bucketCounts") { bucketsArray ->
                                        point.bucketCounts.forEach { count ->
                                            k_2.b(bucketsArray, count.toString())
                                        }
                                        H_2.a
                                    }
                                    // Bounds are doubles, so they are built as a plain numeric
                                    // array, not strings.
                                    val boundsBuilder = d_2()
                                    point.explicitBounds.forEach { k_2.a(boundsBuilder, it) }
                                    b("explicitBounds", boundsBuilder.b())
                                    // min and max are omitted when null instead of being emitted
                                    // as zero.
                                    point.min?.let { k_2.e(this, "min", it) }
                                    point.max?.let { k_2.e(this, "max", it) }
                                }.a(),
                            )
                        }
                        H_2.a
                    }
                    // 2 = cumulative aggregation temporality
                    k_2.e(histogramObject, "aggregationTemporality", 2)
                    H_2.a
                }
            }
        }.a()
}
