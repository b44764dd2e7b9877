/*
 * Pairs a billing result with the product details query result returned with it.
 */
package io.fenteno.google

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryProductDetailsResult

internal data class ProductDetailsQueryResponse(
    val billingResult: BillingResult,
    val queryResult: QueryProductDetailsResult
)
