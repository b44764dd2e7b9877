/*
 * Serializable description of a selection field, with its kind, options, defaults and selection
 * limits.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode to these defaults, and snake_case keys map to the camelCase
 * properties.
 */
@Serializable
data class Select(
    val id: String? = null,
    val type: SelectType = SelectType.UNIQUE,
    val options: List<SelectOption>? = null,
    val default: List<String>? = null,
    @SerialName("user_attribute")
    val userAttribute: UserAttribute? = null,
    @SerialName("max_selectable")
    val maxSelectable: Int? = null,
    @SerialName("validate_on_selection")
    val validateOnSelection: Boolean = false,
)
