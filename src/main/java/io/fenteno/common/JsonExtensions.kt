/*
 * Converts loosely typed values, such as maps, lists, arrays, dates and numbers, into
 * kotlinx.serialization JsonElement trees. Maps and lists recurse through the private toJsonValue.
 * Any value that cannot be converted becomes null and is silently left out of the enclosing object
 * or array. Non-finite numbers are dropped, because JSON has no form for them.
 */
package io.fenteno.common

import android.os.Build

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

import io.fenteno.internal.util.DateUtils

import java.time.Instant
import java.util.Date

import kotlin.math.abs

/**
 * Entry mapping utilities
 */
internal fun Map.Entry<String, Any?>.mapJsonValue(): JsonElement? {
    return value?.toJsonValue()
}

/**
 * Map mapping utilities
 */
internal fun Map<*, *>.toJsonElement(): JsonElement {
    // Entries whose key is not a String, whose value is null or whose value cannot be converted
    // are skipped. For example, mapOf("a" to 1, 2 to "b", "c" to null) gives {"a":1}.
    val pairs = entries.mapNotNull { (key, value) ->
        if (key is String && value != null) {
            value.toJsonValue()?.let { json -> key to json }
        } else null
    }
    return JsonObject(pairs.toMap())
}

/**
 * Extension to convert Any to a JSON element where appropriate
 */
private fun Any.toJsonValue(): JsonElement? {
    // The test abs(x) <= MAX_VALUE is false for infinity and NaN, so those values return null. A
    // JsonPrimitive passes through if it is a string or non-numeric, such as a boolean, and is
    // dropped only if it is a non-finite number.
    return when (this) {
        is JsonPrimitive -> if (this.isString || this.doubleOrNull?.let { abs(it) <= Double.MAX_VALUE } != false) this else null
        is Date -> JsonPrimitive(DateUtils.toISO8601(this))
        is String -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is Int -> JsonPrimitive(this)
        is Long -> JsonPrimitive(this)
        is Float -> this.takeIf { abs(it) <= Float.MAX_VALUE }?.let { JsonPrimitive(it) }
        is Double -> this.takeIf { abs(it) <= Double.MAX_VALUE }?.let { JsonPrimitive(it) }
        is Array<*> -> {
            // Arrays are converted only when every element has the same listed type. Mixed arrays
            // return null, and an empty array matches the first branch and becomes [].
            when {
                all { it is String } -> JsonArray(map { JsonPrimitive(it as String) })
                all { it is Int } -> JsonArray(map { JsonPrimitive(it as Int) })
                all { it is Long } -> JsonArray(map { JsonPrimitive(it as Long) })
                all { it is Float } -> JsonArray(map { 
                    (it as Float).takeIf { abs(it) <= Float.MAX_VALUE }?.let { JsonPrimitive(it) }
                }.filterNotNull())
                all { it is Double } -> JsonArray(map { 
                    (it as Double).takeIf { abs(it) <= Double.MAX_VALUE }?.let { JsonPrimitive(it) }
                }.filterNotNull())
                all { it is Boolean } -> JsonArray(map { JsonPrimitive(it as Boolean) })
                else -> null
            }
        }
        is List<*> -> this.toJsonElement()
        is Map<*, *> -> this.toJsonElement()
        else -> {
            // Instant exists only from API 26, and its toString gives an ISO-8601 string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (this is Instant) JsonPrimitive(toString()) else null
            } else null
        }
    }
}

/**
 * Extension to convert Any list to JSON array
 */
internal fun List<*>.toJsonElement(): JsonElement {
    // Null and unconvertible items are removed, so later items shift to lower indexes in the
    // output array.
    val jsonElements = mapNotNull { item ->
        item?.toJsonValue()
    }
    return JsonArray(jsonElements)
}
