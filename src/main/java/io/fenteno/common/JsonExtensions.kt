package io.fenteno.common

import Uc.x_2

import Vc.O_2

import android.os.Build

import bf.F_2
import bf.I_2
import bf.c_2
import bf.j_2
import bf.l_2

import io.fenteno.internal.util.DateUtils

import java.time.Instant
import java.util.Date

import kotlin.math.abs

/**
 * Entry mapping utilities
 */
internal fun Map.Entry<String, Any?>.mapJsonValue(): j_2? {
    return value?.toJsonValue()
}

/**
 * Map mapping utilities
 */
internal fun Map<*, *>.toJsonElement(): j_2 {
    // Non-String keys and null values are dropped, so {1: "a", "b": null} gives an empty object.
    val pairs = entries.mapNotNull { (key, value) ->
        if (key is String && value != null) {
            value.toJsonValue()?.let { json -> key to json }
        } else null
    }
    return F_2(pairs.toMap())
}

/**
 * Extension to convert Any to a JSON element where appropriate
 */
private fun Any.toJsonValue(): j_2? {
    // Unsupported types return null and are left out by the caller rather than failing.
    return when (this) {
        is I_2 -> if (this.b() == true || l_2.h(this)?.let { abs(it) <= Double.MAX_VALUE } != false) this else null
        is Date -> l_2.c(DateUtils.toISO8601(this))
        is String -> l_2.c(this)
        is Boolean -> l_2.a(this)
        is Int -> l_2.b(this)
        is Long -> l_2.b(this)
        is Float -> this.takeIf { abs(it) <= Float.MAX_VALUE }?.let { l_2.b(it) }
        is Double -> this.takeIf { abs(it) <= Double.MAX_VALUE }?.let { l_2.b(it) }
        is Array<*> -> {
            // Only homogeneous arrays convert; a mixed array such as ["a", 1] gives null and is
            // dropped.
            when {
                all { it is String } -> c_2(map { l_2.c(it as String) })
                all { it is Int } -> c_2(map { l_2.b(it as Int) })
                all { it is Long } -> c_2(map { l_2.b(it as Long) })
                // Non-finite entries such as NaN or Infinity are removed, so the array can be
                // shorter than the input.
                all { it is Float } -> c_2(map { 
                    (it as Float).takeIf { abs(it) <= Float.MAX_VALUE }?.let { l_2.b(it) }
                }.filterNotNull())
                all { it is Double } -> c_2(map { 
                    (it as Double).takeIf { abs(it) <= Double.MAX_VALUE }?.let { l_2.b(it) }
                }.filterNotNull())
                all { it is Boolean } -> c_2(map { l_2.a(it as Boolean) })
                else -> null
            }
        }
        is List<*> -> this.toJsonElement()
        is Map<*, *> -> this.toJsonElement()
        else -> {
            // Instant is only referenced from API 26 (O) onward, so older devices never touch that
            // class.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (this is Instant) l_2.c(toString()) else null
            } else null
        }
    }
}

/**
 * Extension to convert Any list to JSON array
 */
internal fun List<*>.toJsonElement(): j_2 {
    // Null items and unconvertible items are skipped, so [1, null, Unit] gives [1].
    val jsonElements = mapNotNull { item ->
        item?.toJsonValue()
    }
    return c_2(jsonElements)
}
