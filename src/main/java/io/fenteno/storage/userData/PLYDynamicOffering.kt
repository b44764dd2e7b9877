/*
 * Defines a serializable offering record with one-letter JSON keys, and encodes a list of them as
 * JSON sorted by reference.
 */
package io.fenteno.storage.userData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Serializable
@SerialName("offerings")
data class PLYDynamicOffering(
    @SerialName("o") val offerId: String? = null,
    @SerialName("p") val planId: String,
    @SerialName("r") val reference: String
)

/**
 * Because sortedBy is stable, offerings that share a reference keep their input order.
 */
fun List<PLYDynamicOffering>.toMinifiedJson(): String =
    Json.encodeToString(
        ListSerializer(PLYDynamicOffering.serializer()),
        // ensure deterministic order
        sortedBy { it.reference }
    )
