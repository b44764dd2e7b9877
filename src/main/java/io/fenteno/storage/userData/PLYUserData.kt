/*
 * Holds one serializable record of user attributes plus string-keyed maps of offerings, screens,
 * placements, A/B tests, campaigns and custom events.
 */
package io.fenteno.storage.userData

import kotlinx.serialization.Serializable

/**
 * Each property defaults to an empty mutable collection, so decoding input that omits a key yields
 * an empty collection, and callers can then edit entries in place.
 */
@Serializable
internal data class PLYUserData(
    val userAttributes: MutableList<PLYUserAttribute> = mutableListOf(),

    val offerings: MutableMap<String, PLYDynamicOffering> = mutableMapOf(),

    val screens: MutableMap<String, PLYScreenEntity> = mutableMapOf(),
    val placements: MutableMap<String, PLYPlacementEntity> = mutableMapOf(),
    val abTests: MutableMap<String, PLYABTestEntity> = mutableMapOf(),
    val campaigns: MutableMap<String, PLYCampaignEntity> = mutableMapOf(),
    val customEvents: MutableMap<String, CustomEventEntity> = mutableMapOf()
)
