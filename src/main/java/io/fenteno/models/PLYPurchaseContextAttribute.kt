/*
 * Holds one attribute as an optional key, type name and untyped JSON value.
 */
package io.fenteno.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every field defaults to null, so JSON lacking any of them still decodes.
 */
@Serializable
data class PLYPurchaseContextAttribute(
    val key: String? = null,
    val type: String? = null,
    val value: JsonElement? = null
)
