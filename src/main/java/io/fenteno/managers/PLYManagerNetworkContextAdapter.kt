/*
 * Answers network-layer questions about the current user by reading PLYManager, PLYStoreManager,
 * PLYSessionManager and PLYPresentationViewController on every property access, so each value
 * reflects the latest state rather than a snapshot. Only privacyGates is fixed, and it points at
 * the shared privacy-gates adapter.
 */
package io.fenteno.managers

import io.fenteno.ext.StoreType
import io.fenteno.internal.contracts.NetworkContextPort
import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.internal.contracts.StoreKind
import io.fenteno.views.presentation.PLYPresentationViewController
import java.util.Locale

/**
 * Default [NetworkContextPort] adapter that forwards to the real
 * user-state singletons.
 */
internal object PLYManagerNetworkContextAdapter : NetworkContextPort {
    override val privacyGates: PrivacyGates = PLYManagerPrivacyGatesAdapter

    override val language: Locale
        get() = PLYManager.getLanguage()

    /**
     * A null store type, or one without a matching StoreKind, yields null here, while storeName
     * below still reports the enum name of any non-null type.
     */
    override val storeKind: StoreKind?
        get() = when (PLYStoreManager.storeType) {
            StoreType.GOOGLE_PLAY_STORE -> StoreKind.GOOGLE_PLAY
            StoreType.HUAWEI_APP_GALLERY -> StoreKind.HUAWEI_APP_GALLERY
            StoreType.AMAZON_APP_STORE -> StoreKind.AMAZON_APP_STORE
            else -> null
        }

    override val storeName: String?
        get() = PLYStoreManager.storeType?.name

    override val sessionId: String?
        get() = PLYSessionManager.sessionId?.toString()

    /**
     * Actions with a null name are dropped and the rest are upper-cased, so an action named
     * "close" is listed as "CLOSE".
     */
    override val interceptedActionNames: List<String>
        get() = PLYPresentationViewController.interceptedActions()
            .mapNotNull { it.name?.uppercase() }

    override val hasDefaultCallbackDismissHandler: Boolean
        get() = PLYPresentationViewController.defaultCallbackDismissHandler != null
}
