package io.fenteno.telemetry.otlp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray

/**
 * Serializes a list of [KeyValue] pairs to a [JsonArray] of
 * `{"key":…,"value":{…}}` objects.
 *
 * @receiver the Kotlin-typed attribute list.
 * @return a [JsonArray] representing the OTLP attributes array.
 */
internal fun List<KeyValue>.toJsonArray(): JsonArray =
    buildJsonArray {
        // Order of the input list is kept; an empty list yields an empty array.
        for (kv in this@toJsonArray) {
            add(kv.toJson())
        }
    }
