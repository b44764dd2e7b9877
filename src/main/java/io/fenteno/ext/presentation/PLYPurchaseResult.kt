/*
 * Lists the three outcomes a purchase can end with.
 */
package io.fenteno.ext.presentation

enum class PLYPurchaseResult {
    PURCHASED, CANCELLED, RESTORED
}
