/*
 * Bundles a BillingResult with the purchases returned alongside it into one value.
 */
package io.fenteno.google

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

internal data class PurchasesQueryResponse (
    val billingResult : BillingResult,
    val purchasesList: List<Purchase>
)
