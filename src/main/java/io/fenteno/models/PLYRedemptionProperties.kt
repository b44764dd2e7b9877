package io.fenteno.models

/**
 * Marker interface for redemption properties
 */
interface PLYRedemptionProperties
