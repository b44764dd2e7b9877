/*
 * Holds one attribute as a key, a type and a raw JSON value, each defaulting to null.
 */
package io.fenteno.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class RedemptionContextAttribute(
    val key: String? = null,
    val type: String? = null,
    val value: JsonElement? = null,
)
