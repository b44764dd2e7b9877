package io.fenteno.managers

import java.util.concurrent.ConcurrentHashMap

/**
 * Attributes forwarded to third-party integrations. Restricting the ThirdPartyIntegrations
 * data-processing purpose clears them (see [PLYPrivacyManager]).
 */
internal object PLYIntegrationManager {
    /**
     * A concurrent map, because it can be written and cleared from different threads. Null keys
     * and values are rejected.
     */
    val attributes: MutableMap<String, Any> = ConcurrentHashMap()
}
