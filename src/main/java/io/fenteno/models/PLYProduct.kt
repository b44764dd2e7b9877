package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A product configured in Fenteno, with the plans that sell it.
 */
@Serializable
data class PLYProduct(
    @SerialName("vendor_id")
    val vendorId: String? = null,
    @SerialName("id")
    val publicId: String? = null,
    val name: String? = null,
    val plans: List<PLYPlan> = emptyList(),
)
