package io.fenteno.telemetry.otlp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A typed OTLP attribute value.
 *
 * Serialized as the proto3 JSON `AnyValue` object: exactly one of `stringValue`, `intValue` or
 * `boolValue`.
 */
public sealed class AnyValue {
    /**
     * Serializes to the OTLP proto3 JSON representation of an AnyValue.
     *
     * @return a [JsonObject] holding the single typed field.
     */
    public abstract fun toJson(): JsonObject

    /** A string value, e.g. `{"stringValue":"GET"}`. */
    public data class StringValue(public val value: String) : AnyValue() {
        /**
         * proto3 JSON expects exactly one typed field per AnyValue object.
         */
        override fun toJson(): JsonObject = buildJsonObject { put("stringValue", value) }
    }

    /** An int64 value; proto3 JSON writes int64 as a decimal string, e.g. `{"intValue":"200"}`. */
    public data class IntValue(public val value: Long) : AnyValue() {
        /**
         * This overload lets callers pass an Int, such as a status code, without calling toLong.
         */
        public constructor(value: Int) : this(value.toLong())

        /**
         * int64 is written as a string because a JSON number loses precision above 2^53 in many
         * parsers. For example, 9007199254740993 survives only as text.
         */
        override fun toJson(): JsonObject = buildJsonObject { put("intValue", value.toString()) }
    }

    /** A boolean value, e.g. `{"boolValue":true}`. */
    public data class BoolValue(public val value: Boolean) : AnyValue() {
        override fun toJson(): JsonObject = buildJsonObject { put("boolValue", value) }
    }
}
