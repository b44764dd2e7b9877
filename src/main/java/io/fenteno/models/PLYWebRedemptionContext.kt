/*
 * Holds one nullable subscription value; equality and copying come from the data class.
 */
package io.fenteno.models

data class PLYWebRedemptionContext(
    val subscription: PLYSubscriptionData?
)
