package io.fenteno.ext.presentation

import io.fenteno.common.PlanTagHelper
import io.fenteno.common.fentenoScope
import io.fenteno.ext.LogLevel
import io.fenteno.ext.PLYLogger
import io.fenteno.internal.util.DateUtils
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import java.time.Instant
import java.util.Date
import org.json.JSONObject

/**
 * Key–value metadata attached to a presentation.
 *
 * Holds arbitrary string, numeric or boolean values that the host app
 * can read back by key.
 */
@Serializable
class PLYPresentationMetadata(
    private val content: JsonObject,
) {
    /** @suppress */
    internal suspend fun log() {
        PLYLogger.log("Metadata", null, LogLevel.DEBUG)
        content.keys.forEach {
            // A nested object or array is no primitive, and logs as null.
            val primitive = content[it] as? JsonPrimitive
            // Boolean is tested first and isString second, so a quoted "true" or "42" is logged as
            // a string rather than as a bool or number. Int comes before long and double so that 5
            // logs as Int, while 5.5 falls through to Double.
            val value = when {
                primitive?.booleanOrNull != null -> getBoolean(it)
                primitive?.isString == true -> getString(it)
                primitive?.intOrNull != null -> getInt(it)
                primitive?.longOrNull != null -> getLong(it)
                primitive?.doubleOrNull != null -> getDouble(it)
                primitive?.floatOrNull != null -> getFloat(it)
                else -> null
            }
            PLYLogger.log("$it: $value", null, LogLevel.DEBUG)
        }
    }

    /**
     * Reads a string metadata value.
     *
     * The returned string is parsed through [PlanTagHelper], so any tags
     * it contains are resolved before being returned.
     *
     * @param key The metadata key.
     * @return The parsed string value, or `null` if the key is missing
     *   or holds JSON null.
     */
    suspend fun getString(key: String): String? {
        // Tag resolution runs on every call and may suspend, which is why only this reader is a
        // suspend function.
        return (content[key] as? JsonPrimitive)?.contentOrNull?.let { PlanTagHelper.parse(it) }
    }

    /**
     * Completion-handler variant of [getString]. Parses the tags
     * and delivers the result in `callback`.
     *
     * @param key The metadata key.
     * @param callback Receives the parsed string value, or `null` if
     *   missing.
     */
    fun getString(key: String, callback: (String?) -> Unit) = fentenoScope.launch {
        getString(key).let(callback)
    }

    /**
     * Reads a string metadata value without resolving tags.
     *
     * Use this only when you explicitly need the raw template.
     *
     * @param key The metadata key.
     * @return The raw string value, or `null` if missing / JSON null.
     */
    fun getStringWithoutTags(key: String): String? {
        return (content[key] as? JsonPrimitive)?.contentOrNull
    }

    /**
     * Reads a boolean metadata value.
     *
     * @param key The metadata key.
     * @return The boolean value, or `null` if missing / not a boolean.
     */
    fun getBoolean(key: String): Boolean? {
        return (content[key] as? JsonPrimitive)?.booleanOrNull
    }

    /**
     * Reads an integer metadata value.
     *
     * @param key The metadata key.
     * @return The integer value, or `null` if missing / not a number.
     */
    fun getInt(key: String): Int? {
        return (content[key] as? JsonPrimitive)?.intOrNull
    }

    /**
     * Reads a long metadata value.
     *
     * @param key The metadata key.
     * @return The long value, or `null` if missing / not a number.
     */
    fun getLong(key: String): Long? {
        return (content[key] as? JsonPrimitive)?.longOrNull
    }

    /**
     * Reads a double metadata value.
     *
     * @param key The metadata key.
     * @return The double value, or `null` if missing / not a number.
     */
    fun getDouble(key: String): Double? {
        return (content[key] as? JsonPrimitive)?.doubleOrNull
    }

    /**
     * Reads a float metadata value.
     *
     * @param key The metadata key.
     * @return The float value, or `null` if missing / not a number.
     */
    fun getFloat(key: String): Float? {
        return (content[key] as? JsonPrimitive)?.floatOrNull
    }


    /**
     * Reads an `Instant` metadata value.
     *
     * @param key The metadata key.
     * @return The date, or `null` if missing / unparsable.
     */
    fun getInstant(key: String): Instant? {
        val value = getStringWithoutTags(key)
        // A string that is not ISO-8601 (for example "2024/01/01") is logged and gives null
        // instead of throwing. A missing key skips the log.
        return value?.runCatching { Instant.parse(this) }?.getOrElse {
            PLYLogger.log("Error parsing $key: $value", it)
            null
        }
    }

    /**
     * Reads a [java.util.Date] metadata value.
     *
     * @param key The metadata key.
     * @return The parsed date, or `null` if missing / unparsable.
     */
    fun getDate(key: String): Date? {
        // The raw string is used here, so tags are never resolved before date conversion.
        return getStringWithoutTags(key)?.let(DateUtils::toDate)
    }

    /**
     * Reads a metadata value as a [JSONObject], if it is a JSON object.
     *
     * @param key The metadata key.
     * @return The [JSONObject] representation, or `null` if missing /
     *   not a JSON object / malformed.
     */
    fun getJsonObject(key: String): JSONObject? {
        // The element is serialised back to JSON text and parsed again. A scalar such as "abc"
        // fails to parse as an object, and that failure becomes null.
        return content[key]?.toString()?.let { runCatching { JSONObject(it) }.getOrNull() }
    }

    /**
     * Returns the value stored under `key` as its scalar type, or `null`
     * if the key is missing or the value matches no supported type.
     */
    fun get(key: String): Any? {
        // Nested objects and arrays are no primitive, and give null.
        return (content[key] as? JsonPrimitive)?.let {
            // The order matches log(): boolean, then string, then the narrowest number. A value of
            // 3000000000 overflows Int and is returned as Long, and 1.5 is returned as Double. The
            // Float branch only matters for numbers that double parsing rejects.
            when {
                it.booleanOrNull != null -> it.booleanOrNull
                it.isString -> it.contentOrNull
                it.intOrNull != null -> it.intOrNull
                it.longOrNull != null -> it.longOrNull
                it.doubleOrNull != null -> it.doubleOrNull
                it.floatOrNull != null -> it.floatOrNull
                else -> null
            }
        }
    }

    /**
     * Returns the type of the value stored under `key`, or `null` if the
     * key is missing or holds a value of no supported type.
     *
     * Useful when iterating over [keys] to dispatch on the value type.
     */
    fun type(key: String): String? {
        return (content[key] as? JsonPrimitive)
            ?.let {
                when {
                    // Each branch must stay in the same order as get(), so the reported name
                    // matches the runtime type that get() returns for the same key.
                    it.booleanOrNull != null -> Boolean::class.java.simpleName
                    it.isString -> String::class.java.simpleName
                    it.intOrNull != null -> Int::class.java.simpleName
                    it.longOrNull != null -> Long::class.java.simpleName
                    it.doubleOrNull != null -> Double::class.java.simpleName
                    it.floatOrNull != null -> Float::class.java.simpleName
                    else -> null
                }
            }
    }

    /**
     * Returns the set of metadata keys present on this presentation.
     *
     * Use [type] to determine each key's value type before reading it back.
     */
    fun keys(): Set<String> {
        // This is the backing map's key set, in the order the keys were given when the object was
        // built.
        return content.keys
    }
}
