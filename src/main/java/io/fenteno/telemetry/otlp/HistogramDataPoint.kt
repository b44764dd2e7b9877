package io.fenteno.telemetry.otlp

/**
 * A single histogram data point.
 *
 * @property attributes dimension attributes describing this bucket series.
 * @property startTimeUnixNano start of the measurement window, in nanoseconds.
 * @property timeUnixNano end of the measurement window, in nanoseconds.
 * @property count total observation count.
 * @property sum sum of all observed values.
 * @property bucketCounts per-bucket observation counts.
 * @property explicitBounds upper bounds of each bucket.
 * @property min smallest observed value, or null if not tracked.
 * @property max largest observed value, or null if not tracked.
 */
public data class HistogramDataPoint(
    public val attributes: List<KeyValue>,
    public val startTimeUnixNano: Long,
    public val timeUnixNano: Long,
    public val count: Long,
    public val sum: Double,
    public val bucketCounts: List<Long>,
    public val explicitBounds: List<Double>,
    public val min: Double?,
    public val max: Double?,
)
