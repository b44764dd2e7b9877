/*
 * Pins the exact JSON produced by the OTLP model types: a span, a log record, a sum metric, a
 * histogram metric, and the envelope that wraps resource, scope and items for one signal. Each is
 * compared as a whole string, so field order matters. A second test drives TelemetryMeter with a
 * controllable clock to show that reset moves a series' start time.
 */
package io.fenteno.telemetry

import io.fenteno.telemetry.otlp.AnyValue
import io.fenteno.telemetry.otlp.HistogramDataPoint
import io.fenteno.telemetry.otlp.KeyValue
import io.fenteno.telemetry.otlp.LogSeverity
import io.fenteno.telemetry.otlp.OtlpEnvelope
import io.fenteno.telemetry.otlp.OtlpLogRecord
import io.fenteno.telemetry.otlp.OtlpMetric
import io.fenteno.telemetry.otlp.Span
import io.fenteno.telemetry.otlp.SpanKind
import io.fenteno.telemetry.otlp.SpanStatus
import io.fenteno.telemetry.otlp.SumDataPoint
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class OtlpJsonTest {
    private val attrs = listOf(
        KeyValue("s", AnyValue.StringValue("v")),
        KeyValue("i", AnyValue.IntValue(404)),
        KeyValue("b", AnyValue.BoolValue(true)),
    )
    /**
     * Integers are written as strings (intValue "404") while booleans stay JSON booleans,
     * following OTLP's JSON mapping of 64-bit integers.
     */
    private val attrsJson = """[{"key":"s","value":{"stringValue":"v"}},{"key":"i","value":{"intValue":"404"}},""" +
        """{"key":"b","value":{"boolValue":true}}]"""

    @Test
    fun spanLogAndMetricFollowOtlpJson() {
        // SpanKind.Client encodes as 3 and an Error status as code 2; absent events and links
        // still appear as empty arrays with zero dropped counts.
        val span = Span("t".repeat(32), "s".repeat(16), null, "GET media", SpanKind.Client, 1_000L, 2_000L, attrs, status = SpanStatus.Error("http 404"))
        assertEquals(
            """{"traceId":"${"t".repeat(32)}","spanId":"${"s".repeat(16)}","name":"GET media","kind":3,""" +
                """"startTimeUnixNano":"1000","endTimeUnixNano":"2000","attributes":$attrsJson,"droppedAttributesCount":0,""" +
                """"events":[],"droppedEventsCount":0,"links":[],"droppedLinksCount":0,"status":{"code":2,"message":"http 404"}}""",
            span.toJson().toString(),
        )

        // LogSeverity.Warn maps to severity number 13 and text WARN, and the nanosecond timestamps
        // are strings.
        val log = OtlpLogRecord(5L, 6L, LogSeverity.Warn, "careful", emptyList(), spanId = "s1", eventName = "device.crash")
        assertEquals(
            """{"timeUnixNano":"5","observedTimeUnixNano":"6","severityNumber":13,"severityText":"WARN",""" +
                """"body":{"stringValue":"careful"},"attributes":[],"droppedAttributesCount":0,"spanId":"s1","eventName":"device.crash"}""",
            log.toJson().toString(),
        )

        // A sum is written as cumulative (aggregationTemporality 2) and monotonic, with its value
        // under asInt.
        val counter = OtlpMetric.sum("errors", "1", listOf(SumDataPoint(emptyList(), 1L, 2L, 42L)))
        assertEquals(
            """{"name":"errors","description":"","unit":"1","sum":{"dataPoints":[{"attributes":[],"startTimeUnixNano":"1",""" +
                """"timeUnixNano":"2","asInt":"42"}],"aggregationTemporality":2,"isMonotonic":true}}""",
            counter.toJson().toString(),
        )
        // Counts are strings and bounds are doubles, with one bound between two bucket counts; the
        // null final argument writes no field at all, unlike min's 10.0.
        val histogram = OtlpMetric.histogram("d", "ms", listOf(HistogramDataPoint(emptyList(), 1L, 2L, 3L, 75.5, listOf(1L, 2L), listOf(50.0), 10.0, null)))
        assertEquals(
            """{"name":"d","description":"","unit":"ms","histogram":{"dataPoints":[{"attributes":[],"startTimeUnixNano":"1",""" +
                """"timeUnixNano":"2","count":"3","sum":75.5,"bucketCounts":["1","2"],"explicitBounds":[50.0],"min":10.0}],""" +
                """"aggregationTemporality":2}}""",
            histogram.toJson().toString(),
        )

        val schema = "\"schemaUrl\":\"https://opentelemetry.io/schemas/1.42.0\""
        // For METRICS the envelope uses the resourceMetrics and scopeMetrics keys and puts the
        // items under metrics, with the schema URL on both levels.
        assertEquals(
            """{"resourceMetrics":[{"resource":{"r":1},"scopeMetrics":[{"scope":{},"metrics":[{"m":1}],$schema}],$schema}]}""",
            OtlpEnvelope.envelope(
                TelemetrySignal.METRICS,
                buildJsonObject { put("r", 1) },
                buildJsonObject { },
                listOf(buildJsonObject { put("m", 1) }),
            ).toString(),
        )
    }

    @Test
    fun aResetMeterStartsItsSeriesAgain() {
        // The meter reads now through its clock lambda, so assigning the variable moves time.
        var now = 1_000L
        val meter = TelemetryMeter { now }
        meter.recordHttpRequestError("GET app", "500")
        now = 5_000L
        // Reset at 5 s starts the series again, so the count is 1 rather than 2 and the start
        // becomes 5,000,000,000 ns.
        meter.reset()
        meter.recordHttpRequestError("GET app", "500")
        now = 9_000L
        val point = meter.snapshot().single().toJson().toString()
        // Milliseconds become nanoseconds: 9,000 ms is written as 9000000000.
        assertTrue(point, "\"startTimeUnixNano\":\"5000000000\",\"timeUnixNano\":\"9000000000\",\"asInt\":\"1\"" in point)
    }
}
