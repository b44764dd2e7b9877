package io.fenteno.ext

import io.fenteno.models.privacy.DataProcessingPurpose

/**
 * Converts the internal data processing purpose to its public [PLYDataProcessingPurpose] counterpart.
 */
internal fun DataProcessingPurpose.toPLYDataProcessingPurpose(): PLYDataProcessingPurpose =
    when (this) {
        is DataProcessingPurpose.Analytics -> PLYDataProcessingPurpose.Analytics
        is DataProcessingPurpose.IdentifiedAnalytics -> PLYDataProcessingPurpose.IdentifiedAnalytics
        is DataProcessingPurpose.Campaigns -> PLYDataProcessingPurpose.Campaigns
        is DataProcessingPurpose.Personalization -> PLYDataProcessingPurpose.Personalization
        is DataProcessingPurpose.ThirdPartyIntegrations -> PLYDataProcessingPurpose.ThirdPartyIntegrations
    }
