package io.fenteno.storage.userData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PLYUserAttributeType {
    @SerialName("string") STRING,
    @SerialName("bool") BOOLEAN,
    @SerialName("int") INT,
    @SerialName("float") FLOAT,
    @SerialName("date") DATE,
    @SerialName("instant") INSTANT,
    @SerialName("array_string") STRING_ARRAY,
    @SerialName("array_int") INT_ARRAY,
    @SerialName("array_float") FLOAT_ARRAY,
    @SerialName("array_bool") BOOLEAN_ARRAY;

    companion object {
        private val byWireName: Map<String, PLYUserAttributeType> by lazy {
            PLYUserAttributeType.entries.associateBy {
                // Enum descriptor elements follow declaration order, so the ordinal index yields
                // each entry's @SerialName, e.g. "array_string".
                serializer().descriptor
                    .getElementName(it.ordinal)
            }
        }

        /**
         * Lenient parse of the wire string. Accepts both snake-case
         * (`"array_string"`) and SCREAMING_SNAKE_CASE
         * (`"ARRAY_STRING"`); whitespace is trimmed and matching is
         * case-insensitive.
         *
         * Returns null on unknown input.
         */
        fun fromWireName(name: String): PLYUserAttributeType? {
            // Lowercasing works because every wire name is lowercase. A constant name such as
            // "STRING_ARRAY" becomes "string_array", which is not a key, so it returns null.
            return byWireName[name.trim().lowercase()]
        }
    }
}
