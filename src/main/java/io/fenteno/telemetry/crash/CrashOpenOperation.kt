/*
 * Stores an operation's trace and span identifiers, name, start time and sampling flag, and
 * round-trips them through JSON. toJson writes one object per operation; parseAll reads a JSON
 * array of such objects back and drops any entry it cannot read.
 */
package io.fenteno.telemetry.crash

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

internal data class CrashOpenOperation(
    val traceId: String,
    val spanId: String,
    val parentSpanId: String?,
    val name: String,
    val startTimeUnixNano: Long,
    val sampled: Boolean,
) {
    internal fun toJson(): JsonObject = buildJsonObject {
        put("traceId", traceId)
        put("spanId", spanId)
        // Written only when present, so parseAll reads the missing key back as null.
        parentSpanId?.let { put("parentSpanId", it) }
        put("name", name)
        put("startTimeUnixNano", startTimeUnixNano)
        put("sampled", sampled)
    }

    companion object {
        /**
         * Null or non-array input gives an empty list. Each item is parsed in its own runCatching,
         * so an entry with a missing spanId or a non-numeric startTimeUnixNano is skipped while
         * the rest survive.
         */
        internal fun parseAll(element: JsonElement?): List<CrashOpenOperation> =
            runCatching {
                (element?.jsonArray ?: return emptyList()).mapNotNull { item ->
                    runCatching {
                        val o = item.jsonObject
                        // sampled becomes true when the key is absent or its value is not a
                        // boolean.
                        CrashOpenOperation(
                            traceId = o.getValue("traceId").jsonPrimitive.content,
                            spanId = o.getValue("spanId").jsonPrimitive.content,
                            parentSpanId = o["parentSpanId"]?.jsonPrimitive?.content,
                            name = o.getValue("name").jsonPrimitive.content,
                            startTimeUnixNano = o.getValue("startTimeUnixNano").jsonPrimitive.long,
                            sampled = o["sampled"]?.jsonPrimitive?.booleanOrNull ?: true,
                        )
                    }.getOrNull()
                }
            }.getOrDefault(emptyList())
    }
}
