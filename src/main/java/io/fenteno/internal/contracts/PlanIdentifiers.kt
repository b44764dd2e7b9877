/*
 * Holds a plan's optional public and vendor ids plus its offers' identifiers.
 */
package io.fenteno.internal.contracts

internal data class PlanIdentifiers(
    val publicId: String?,
    val vendorId: String?,
    val offers: List<OfferIdentifiers>,
)
