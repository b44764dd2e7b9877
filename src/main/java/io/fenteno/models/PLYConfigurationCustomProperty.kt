/*
 * Describes one configured custom property as a key plus its data type, read from serialized data.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a field is absent from the input, key becomes null and dataType becomes string.
 */
@Serializable
data class PLYConfigurationCustomProperty(
    @SerialName("key")
    val key: String? = null,
    @SerialName("data_type")
    val dataType: PLYCustomPropertyDataType? = PLYCustomPropertyDataType.string
)
