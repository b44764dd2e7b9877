/*
 * Turns untyped Kotlin lists and maps into kotlinx.serialization JSON trees; the two extensions
 * recurse into each other for nested maps and lists, encoding Dates as ISO 8601 text and Instants
 * as their toString form.
 */
package io.fenteno.network

import android.os.Build
import io.fenteno.internal.util.toISO8601
import java.time.Instant
import java.util.Date
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Helper to convert List to JsonElement
internal fun List<*>.toJsonElement(): JsonElement {
    // Nulls and unsupported types such as Long or Double are dropped, not encoded, so listOf(1,
    // null, 2L, "a") becomes [1,"a"].
    return JsonArray(mapNotNull { item ->
        when {
            item == null -> null
            item is Map<*, *> -> item.toJsonElement()
            item is List<*> -> item.toJsonElement()
            item is Date -> JsonPrimitive(item.toISO8601())
            item is String -> JsonPrimitive(item)
            item is Boolean -> JsonPrimitive(item)
            item is Int -> JsonPrimitive(item)
            item is Float -> JsonPrimitive(item)
            // The SDK check runs first so Instant is only touched on API 26 and up; on older
            // devices an Instant falls to else and is dropped.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && item is Instant -> JsonPrimitive(
                item.toString()
            )

            else -> null
        }
    })
}

// Helper to convert Map to JsonElement
internal fun Map<*, *>.toJsonElement(): JsonElement {
    return JsonObject(mapNotNull { (key, value) ->
        val keyStr = key as? String ?: return@mapNotNull null
        val jsonValue = when {
            value == null -> return@mapNotNull null
            value is Map<*, *> -> value.toJsonElement()
            value is List<*> -> value.toJsonElement()
            value is Date -> JsonPrimitive(value.toISO8601())
            value is String -> JsonPrimitive(value)
            value is Boolean -> JsonPrimitive(value)
            value is Int -> JsonPrimitive(value)
            value is Float -> JsonPrimitive(value)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && value is Instant -> JsonPrimitive(
                value.toString()
            )

            else -> return@mapNotNull null
        }
        keyStr to jsonValue
    }.toMap())
}
