package io.fenteno.ext

import kotlinx.serialization.Serializable

/**
 * Legal basis under which a user attribute is processed. Restricted data-processing purposes
 * only remove or refuse [OPTIONAL] attributes; [ESSENTIAL] ones are always kept.
 */
@Serializable
public enum class PLYDataProcessingLegalBasis {
    /**
     * Serialized by constant name, so renaming a constant changes the serialized value.
     */
    OPTIONAL,
    ESSENTIAL,
}
