/*
 * Denies every privacy-gated feature: each disallow check returns true, every built-in attribute
 * counts as disabled, and the set of data processing purposes is empty.
 */
package io.fenteno.internal.contracts

import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.models.privacy.DataProcessingPurpose

internal object FailClosedPrivacyGates : PrivacyGates {
    override fun disallowIdentification(): Boolean = true
    override fun disallowUserAttributes(): Boolean = true
    override fun disallowCampaigns(): Boolean = true
    override fun disallowPlacements(): Boolean = true
    override fun disallowScreens(): Boolean = true
    override val dataProcessingPurposes: Set<DataProcessingPurpose> = emptySet()

    override fun isAttributedDisabled(attribute: BuiltInAttribute): Boolean = true
}
