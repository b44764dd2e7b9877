/*
 * Span outcome as unset, ok or error, serialized to an OTLP status object with codes 0, 1 and 2.
 */
package io.fenteno.telemetry.otlp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal sealed class SpanStatus {
    object Unset : SpanStatus()
    object Ok : SpanStatus()
    data class Error(val message: String) : SpanStatus()
    fun toJson(): JsonObject = buildJsonObject {
        /**
         * Only Error adds a message key, and the other two write just the code.
         */
        when (val s = this@SpanStatus) {
            Unset -> put("code", 0)
            Ok -> put("code", 1)
            is Error -> { put("code", 2); put("message", s.message) }
        }
    }
}
