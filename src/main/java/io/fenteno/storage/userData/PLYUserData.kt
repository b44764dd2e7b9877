package io.fenteno.storage.userData

import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty collection, so stored data missing any key still decodes with
 * that key empty.
 */
@Serializable
internal data class PLYUserData(
    val userAttributes: List<PLYUserAttribute> = mutableListOf(),

    val offerings: Map<String, PLYDynamicOffering> = mutableMapOf(),

    val screens: Map<String, PLYScreenEntity> = mutableMapOf(),
    val placements: Map<String, PLYPlacementEntity> = mutableMapOf(),
    val abTests: Map<String, PLYABTestEntity> = mutableMapOf(),
    val campaigns: Map<String, PLYCampaignEntity> = mutableMapOf(),
    val customEvents: Map<String, CustomEventEntity> = mutableMapOf()
)
