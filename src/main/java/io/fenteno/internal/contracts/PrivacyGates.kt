/*
 * Asks whether identification, user attributes, campaigns, placements and screens are disallowed,
 * lists data processing purposes, and checks whether an attribute is disabled;
 * FailClosedPrivacyGates denies all.
 */
package io.fenteno.internal.contracts

import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.models.privacy.DataProcessingPurpose

internal interface PrivacyGates {
    fun disallowIdentification(): Boolean
    fun disallowUserAttributes(): Boolean
    fun disallowCampaigns(): Boolean
    fun disallowPlacements(): Boolean
    fun disallowScreens(): Boolean
    val dataProcessingPurposes: Set<DataProcessingPurpose>
    fun isAttributedDisabled(attribute: BuiltInAttribute): Boolean
}
