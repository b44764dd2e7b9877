/*
 * Context for network calls: session id, store name and kind, language, privacy gates, intercepted
 * action names and a dismiss-handler flag.
 */
package io.fenteno.internal.contracts

import java.util.Locale

internal interface NetworkContextPort {
    val sessionId: String?
    val storeName: String?
    val storeKind: StoreKind?
    val language: Locale
    val privacyGates: PrivacyGates
    val interceptedActionNames: List<String>
    val hasDefaultCallbackDismissHandler: Boolean
}
