package io.fenteno.billing

import android.app.Activity
import android.content.Context
import io.fenteno.ext.StoreType
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYPromoOffer

/**
 * A billing store through which the app sells its products, given to the SDK with
 * `Fenteno.Builder.stores(...)`.
 */
public interface Store {
    /** Which store this is; the SDK names it in its backend calls. */
    public val storeType: StoreType

    /**
     * Whether in-app purchases can be made through this store on this device (for example, the
     * store app is installed and its billing service answers).
     */
    public suspend fun isAvailable(context: Context): Boolean

    /**
     * Starts the store's purchase of [plan], with the promotional [offer] when given. The store
     * reports how it ends through `PLYStoreManager.updateState`.
     */
    public fun purchase(activity: Activity, plan: PLYPlan, offer: PLYPromoOffer?)

    /** Restores the user's purchases; reported like [purchase]. */
    public fun restore()
}
