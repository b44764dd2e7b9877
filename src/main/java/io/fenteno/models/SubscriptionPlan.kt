/*
 * Holds a plan's resolved identifiers; any of the three may be null.
 */
package io.fenteno.models

data class SubscriptionPlan(
    val id: String?,
    val publicId: String?,
    val vendorId: String?,
)
