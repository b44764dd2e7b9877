package io.fenteno.telemetry.otlp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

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
     * @return a [JsonObject] with all populated Metric fields.
     */
    public fun toJson(): JsonObject =
        buildJsonObject {
            put("name", name)
            put("description", "")
            put("unit", unit)
            // Copying the properties into locals lets the null checks smart-cast inside the
            // builder lambdas.
            val sdPoints = sumDataPoints
            val hdPoints = histogramDataPoints
            if (sdPoints != null) {
                putJsonObject("sum") {
                    putJsonArray("dataPoints") {
                        sdPoints.forEach { point ->
                            add(
                                buildJsonObject {
                                    put("attributes", point.attributes.toJsonArray())
                                    put("startTimeUnixNano", point.startTimeUnixNano.toString())
                                    put("timeUnixNano", point.timeUnixNano.toString())
                                    // The int64 counter value is stringified like timestamps, e.g.
                                    // 42 is emitted as "42".
                                    put("asInt", point.asInt.toString())
                                },
                            )
                        }
                    }
                    // 2 = cumulative aggregation temporality
                    put("aggregationTemporality", 2)
                    // Sums are always declared monotonic, so reported values are expected never to
                    // decrease across exports.
                    put("isMonotonic", true)
                }
            }
            if (hdPoints != null) {
                putJsonObject("histogram") {
                    putJsonArray("dataPoints") {
                        hdPoints.forEach { point ->
                            add(
                                buildJsonObject {
                                    put("attributes", point.attributes.toJsonArray())
                                    put("startTimeUnixNano", point.startTimeUnixNano.toString())
                                    put("timeUnixNano", point.timeUnixNano.toString())
                                    // count is int64 and therefore quoted, while sum below is a
                                    // double and stays a JSON number.
                                    put("count", point.count.toString())
                                    put("sum", point.sum)
                                    // Each bucket count is int64 and emitted as a string;
                                    // bucketCounts normally holds one more entry than
                                    // explicitBounds, covering the overflow bucket above the last
                                    // bound.
                                    putJsonArray("bucketCounts") {
                                        point.bucketCounts.forEach { count ->
                                            add(count.toString())
                                        }
                                    }
                                    // Bounds are doubles, so they are built as a plain numeric
                                    // array, not strings.
                                    val boundsArray = buildJsonArray {
                                        point.explicitBounds.forEach { add(it) }
                                    }
                                    put("explicitBounds", boundsArray)
                                    // min and max are omitted when null instead of being emitted
                                    // as zero.
                                    point.min?.let { put("min", it) }
                                    point.max?.let { put("max", it) }
                                },
                            )
                        }
                    }
                    // 2 = cumulative aggregation temporality
                    put("aggregationTemporality", 2)
                }
            }
        }
}
