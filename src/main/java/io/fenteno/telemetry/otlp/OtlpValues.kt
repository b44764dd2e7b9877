package io.fenteno.telemetry.otlp

import bf.c_2
import bf.d_2

/**
 * Serializes a list of [KeyValue] pairs to a [c_2] of
 * `{"key":…,"value":{…}}` objects.
 *
 * @receiver the Kotlin-typed attribute list.
 * @return a [c_2] representing the OTLP attributes array.
 */
internal fun List<KeyValue>.toJsonArray(): c_2 =
    d_2().apply {
        // Order of the input list is kept; an empty list yields an empty array.
        for (kv in this@toJsonArray) {
            a(kv.toJson())
        }
    }.b()
