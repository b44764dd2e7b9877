/*
 * Lists how a plan is sold. Each SerialName repeats the constant's own name, so each JSON string
 * maps to exactly one constant.
 */
package io.fenteno.ext

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How a plan is sold.
 */
@Serializable
enum class DistributionType {
    @SerialName("RENEWING_SUBSCRIPTION")
    RENEWING_SUBSCRIPTION,
    @SerialName("NON_RENEWING_SUBSCRIPTION")
    NON_RENEWING_SUBSCRIPTION,
    @SerialName("NON_CONSUMABLE")
    NON_CONSUMABLE,
    @SerialName("CONSUMABLE")
    CONSUMABLE,
    @SerialName("UNKNOWN")
    UNKNOWN,
}
