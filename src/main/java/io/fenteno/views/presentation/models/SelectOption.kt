/*
 * Serializable data holder whose fields all have defaults, so JSON missing any key still decodes.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.Serializable

@Serializable
data class SelectOption(
    val id: String? = null,
    val min: Int = 1,
    val options: List<String> = listOf(),
    val default: Boolean = false,
)
