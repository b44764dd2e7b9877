package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Context attached to a purchase: version, source, sandbox and replay flags, and the
 * built-in, custom and user attribute lists.
 */
@Serializable
data class PLYPurchaseContext(
    val version: Int? = null,
    val source: String? = null,
    val sandbox: Boolean? = null,
    val replay: Boolean? = null,
    @SerialName("built_in_attributes") val builtInAttributes: List<PLYPurchaseContextAttribute>? = null,
    @SerialName("custom_attributes") val customAttributes: List<PLYPurchaseContextAttribute>? = null,
    @SerialName("user_attributes") val userAttributes: List<PLYPurchaseContextAttribute>? = null
) {
    /**
     * The custom attributes when present and non-empty, otherwise the user attributes,
     * or an empty list when neither is set.
     */
    val attributesToRestore: List<PLYPurchaseContextAttribute>
        get() = customAttributes?.takeIf { it.isNotEmpty() } ?: userAttributes ?: emptyList()
}
