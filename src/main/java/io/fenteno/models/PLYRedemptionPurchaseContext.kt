package io.fenteno.models

/**
 * Marker interface for redemption purchase context
 */
interface PLYRedemptionPurchaseContext
