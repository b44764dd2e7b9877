package io.fenteno.internal.presentation.models

import kotlinx.serialization.Serializable

/**
 * A component that holds other components, read from the "components" array in display order.
 */
@Serializable
sealed class ParentComponent : Component() {
    /**
     * This is private so that readers go through components(), which turns a missing array into an
     * empty list.
     */
    private val components: List<Component>? = null

    /**
     * The children in display order; an absent array gives an empty list.
     */
    fun components(): List<Component> = components ?: emptyList()
}
