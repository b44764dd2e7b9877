/*
 * Holds a scroll container model read by kotlinx.serialization, with one optional child taken from
 * the "component" key and a direction that defaults to vertical. Equality, hashing and text form
 * are written by hand over those two fields.
 */
package io.fenteno.internal.presentation.models

import io.fenteno.ext.Direction
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("scroll")
internal class Scroll(
    @SerialName("component")
    val child: Component? = null,

    val direction: Direction? = Direction.vertical,
) : Component() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Scroll) return false

        if (child != other.child) return false
        if (direction != other.direction) return false

        return true
    }

    override fun hashCode(): Int {
        var result = child?.hashCode() ?: 0
        // A null child or direction adds 0, so a Scroll with both null hashes to 0.
        result = 31 * result + (direction?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Scroll(child=$child, direction=$direction)"
    }


}
