/*
 * Supplies the storage layer with the SDK state it needs: context, configuration and
 * initialization flags, session count, offering limit and product identifiers. Each value is read
 * from the manager singletons at the moment of access. configure and planIdentifiers are suspend
 * functions, so they must be called from a coroutine.
 */
package io.fenteno.managers

import android.content.Context
import io.fenteno.internal.contracts.OfferIdentifiers
import io.fenteno.internal.contracts.PlanIdentifiers
import io.fenteno.internal.contracts.PrivacyGates
import io.fenteno.internal.contracts.StorageDependenciesPort

/**
 * Default [StorageDependenciesPort] adapter that forwards to the real
 * `PLYManager` / `PLYSessionManager` / `PLYProductsManager` singletons.
 */
internal object PLYManagerStorageDependenciesAdapter : StorageDependenciesPort {
    override val privacyGates: PrivacyGates = PLYManagerPrivacyGatesAdapter

    override val safeContext: Context?
        get() = PLYManager.safeContext

    override val isConfigured: Boolean
        get() = PLYManager.isConfigured()

    override val isInitialized: Boolean
        get() = PLYManager.isInitialized()

    override val offeringMaxNumber: Int
        get() = PLYManager.configuration.offeringMaxNumber

    override val numberOfAppSessions: Int
        get() = PLYSessionManager.numberOfAppSessions

    override suspend fun configure(): Boolean = PLYManager.configure()

    /**
     * Flattens every product's plans into one list and keeps only the public and vendor ids of
     * each plan and of its promo offers. fetch is passed straight through to allProducts.
     */
    override suspend fun planIdentifiers(fetch: Boolean): List<PlanIdentifiers> =
        PLYProductsManager.allProducts(fetch)
            .flatMap { it.plans }
            .map {
                PlanIdentifiers(
                    publicId = it.publicId,
                    vendorId = it.vendorId,
                    offers = it.promoOffers.map { promo ->
                        OfferIdentifiers(publicId = promo.publicId, vendorId = promo.vendorId)
                    },
                )
            }
}
