/*
 * Span kinds, each with the numeric code Span.toJson writes as kind.
 */
package io.fenteno.telemetry.otlp

enum class SpanKind(val code: Int) { Internal(1), Client(3) }
