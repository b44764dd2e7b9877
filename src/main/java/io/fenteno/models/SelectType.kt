/*
 * Kinds of selection, each serialized under its lowercase name; Select defaults to UNIQUE.
 */
package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SelectType {
    @SerialName("radio")
    RADIO,

    @SerialName("unique")
    UNIQUE,

    @SerialName("multiple")
    MULTIPLE,
}
