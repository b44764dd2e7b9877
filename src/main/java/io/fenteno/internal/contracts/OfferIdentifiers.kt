/*
 * Holds an offer's public and vendor ids, either of which may be absent.
 */
package io.fenteno.internal.contracts

internal data class OfferIdentifiers(
    val publicId: String?,
    val vendorId: String?,
)
