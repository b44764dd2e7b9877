/*
 * Exposes the privacy manager's restriction checks through the PrivacyGates contract.
 * PLYManager.privacyManager is resolved again on each call, so this object never keeps its own
 * copy of the purposes.
 */
package io.fenteno.managers

import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.models.privacy.BuiltInAttribute
import io.fenteno.models.privacy.DataProcessingPurpose

/**
 * Default [PrivacyGates] adapter that forwards each call to the
 * `PLYManager.privacyManager` singleton.
 */
internal object PLYManagerPrivacyGatesAdapter : PrivacyGates {
    override val dataProcessingPurposes: Set<DataProcessingPurpose>
        get() = PLYManager.privacyManager.dataProcessingPurposes

    override fun disallowPlacements(): Boolean =
        PLYManager.privacyManager.disallowPlacements()

    override fun disallowScreens(): Boolean =
        PLYManager.privacyManager.disallowScreens()

    override fun disallowCampaigns(): Boolean =
        PLYManager.privacyManager.disallowCampaigns()

    override fun disallowUserAttributes(): Boolean =
        PLYManager.privacyManager.disallowUserAttributes()

    override fun disallowIdentification(): Boolean =
        PLYManager.privacyManager.disallowIdentification()

    /**
     * Fails closed: if reading the privacy manager throws, the attribute is reported as disabled
     * instead of the exception reaching the caller.
     */
    override fun isAttributedDisabled(attribute: BuiltInAttribute): Boolean =
        runCatching { PLYManager.privacyManager.isAttributedDisabled(attribute) }
            .getOrDefault(true)
}
