package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Side of the header on which a presentation's header or back button sits.
 */
@Serializable
enum class PLYHeaderButtonAlignment {
    /**
     * The serialized values are the lowercase names given by SerialName, not the constant names.
     */
    @SerialName("leading")
    LEADING,
    @SerialName("trailing")
    TRAILING,
}
