package io.fenteno.models

import kotlinx.serialization.Serializable

/**
 * Type of the value of a [PLYConfigurationCustomProperty]; the names are the wire names.
 */
@Serializable
enum class PLYCustomPropertyDataType {
    /**
     * The constants are lower case because their names are the wire names; renaming one changes
     * what decodes.
     */
    string,
    number,
    boolean,
    date,
}
