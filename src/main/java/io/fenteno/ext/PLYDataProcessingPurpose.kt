package io.fenteno.ext

import io.fenteno.models.privacy.DataProcessingPurpose

/**
 * Data-processing purpose an app can restrict with `setDataProcessingPurposes`; each one stands
 * for the internal [DataProcessingPurpose]s it covers.
 */
public enum class PLYDataProcessingPurpose(
    internal val dataProcessingPurposes: Set<DataProcessingPurpose>,
) {
    /**
     * Each entry covers one internal purpose; the Set type lets an entry cover several without
     * changing its callers.
     */
    Analytics(setOf(DataProcessingPurpose.Analytics)),
    IdentifiedAnalytics(setOf(DataProcessingPurpose.IdentifiedAnalytics)),
    Campaigns(setOf(DataProcessingPurpose.Campaigns)),
    Personalization(setOf(DataProcessingPurpose.Personalization)),
    ThirdPartyIntegrations(setOf(DataProcessingPurpose.ThirdPartyIntegrations)),
}
