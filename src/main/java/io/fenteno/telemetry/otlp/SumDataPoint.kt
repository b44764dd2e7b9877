/*
 * One integer sum point, with attributes and nanosecond start and sample times.
 */
package io.fenteno.telemetry.otlp

public data class SumDataPoint(val attributes: List<KeyValue>, val startTimeUnixNano: Long, val timeUnixNano: Long, val asInt: Long)
