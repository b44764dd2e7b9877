package io.fenteno.managers

import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYError
import io.fenteno.models.PLYProduct

/**
 * The products configured in Fenteno, fetched from the backend at start.
 */
internal object PLYProductsManager {

    /** The products of the last fetch; empty before the first one. */
    @Volatile
    var products: List<PLYProduct> = emptyList()
        /**
         * Set only by fetchProducts, so a failed fetch leaves the previous list in place.
         */
        private set

    /**
     * Fetches the products from the backend and keeps them.
     *
     * @throws PLYError.Network when the backend answers with an error.
     */
    @Throws(PLYError::class)
    suspend fun fetchProducts(): List<PLYProduct> {
        val response = PLYManager.network { PLYManager.apiService.getProducts() }
        val fetched = response.body()
        // A successful answer without a body also counts as a failure, so products is never
        // replaced by null.
        if (!response.isSuccessful || fetched == null) {
            throw PLYError.Network(response.code(), response.errorBody()?.string())
        }
        PLYLogger.d("${fetched.size} products fetched")
        // Stored only after the checks pass; the log line and the return value match what is kept.
        products = fetched
        return fetched
    }

    /** The products, fetched again when [fetch] is true or none was fetched yet. */
    @Throws(PLYError::class)
    suspend fun allProducts(fetch: Boolean): List<PLYProduct> =
        if (fetch || products.isEmpty()) fetchProducts() else products
}
