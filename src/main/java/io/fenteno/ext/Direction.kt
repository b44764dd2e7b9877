package io.fenteno.ext

import kotlinx.serialization.Serializable

/**
 * Scrolling direction of a scroll component, serialized under the constant names.
 */
@Serializable
enum class Direction {
    /**
     * Renaming a constant changes the JSON value it matches.
     */
    vertical,
    horizontal,
}
