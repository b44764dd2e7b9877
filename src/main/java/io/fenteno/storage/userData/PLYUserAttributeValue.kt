/*
 * Wraps a user attribute value in one of ten serializable subclasses, each holding a single stored
 * field. Dates and instants are stored as strings and arrays as lists. value() turns that stored
 * form into the runtime form on each read. type() maps the subclass to its PLYUserAttributeType
 * tag, so callers can check type() before casting the result of value().
 */
package io.fenteno.storage.userData

import android.os.Build
import io.fenteno.internal.util.DateUtils
import java.time.Instant
import java.util.Date
import kotlinx.serialization.Serializable

@Serializable
sealed class PLYUserAttributeValue {

    /**
     * The when has no else branch, so a new subclass will not compile until it is mapped here.
     */
    fun type(): PLYUserAttributeType = when (this) {
        is StringValue -> PLYUserAttributeType.STRING
        is BooleanValue -> PLYUserAttributeType.BOOLEAN
        is IntValue -> PLYUserAttributeType.INT
        is FloatValue -> PLYUserAttributeType.FLOAT
        is DateValue -> PLYUserAttributeType.DATE
        is InstantValue -> PLYUserAttributeType.INSTANT
        is StringArrayValue -> PLYUserAttributeType.STRING_ARRAY
        is IntArrayValue -> PLYUserAttributeType.INT_ARRAY
        is FloatArrayValue -> PLYUserAttributeType.FLOAT_ARRAY
        is BooleanArrayValue -> PLYUserAttributeType.BOOLEAN_ARRAY
    }

    /**
     * Declared Any? because the return type differs by subclass and DateValue can return null.
     */
    abstract fun value(): Any?

    @Serializable
    data class StringValue(val value: String) : PLYUserAttributeValue() {
        override fun value(): String = value
    }

    @Serializable
    data class BooleanValue(val value: Boolean) : PLYUserAttributeValue() {
        override fun value(): Boolean = value
    }

    @Serializable
    data class IntValue(val value: Int) : PLYUserAttributeValue() {
        override fun value(): Int = value
    }

    @Serializable
    data class FloatValue(val value: Float) : PLYUserAttributeValue() {
        override fun value(): Float = value
    }

    @Serializable
    data class DateValue(val value: String) : PLYUserAttributeValue() {
        /**
         * The string is parsed again on every call and nothing is cached. The string itself is
         * what gets serialized.
         */
        override fun value(): Date? = DateUtils.toDate(value)
    }

    @Serializable
    data class InstantValue(val value: String) : PLYUserAttributeValue() {
        override fun value(): Any {
            // java.time.Instant needs API 26 (O). Below that the raw string is returned, so
            // callers must handle both Instant and String.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Falls back to the raw string when it cannot be parsed as an Instant
                try {
                    Instant.parse(value)
                } catch (e: Exception) {
                    value
                }
            } else {
                value
            }
        }
    }

    @Serializable
    data class StringArrayValue(val value: List<String>) : PLYUserAttributeValue() {
        override fun value(): Array<String> {
            // toTypedArray builds a new array on each call, so writing into the result leaves the
            // stored list unchanged.
            return value.toTypedArray()
        }
    }

    @Serializable
    data class IntArrayValue(val value: List<Int>) : PLYUserAttributeValue() {
        override fun value(): Array<Int> {
            // Returns a boxed Array<Int>, not an IntArray.
            return value.toTypedArray()
        }
    }

    @Serializable
    data class FloatArrayValue(val value: List<Float>) : PLYUserAttributeValue() {
        override fun value(): Array<Float> {
            return value.toTypedArray()
        }
    }

    @Serializable
    data class BooleanArrayValue(val value: List<Boolean>) : PLYUserAttributeValue() {
        override fun value(): Array<Boolean> {
            return value.toTypedArray()
        }
    }
}
