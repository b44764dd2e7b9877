package io.fenteno.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How the store replaces a running subscription when the user buys another plan (the replacement
 * modes of Google Play billing).
 */
@Serializable
enum class PLYPlanUpdatePolicy {
    /**
     * The values of policy_upgrade, policy_eqgrade and policy_downgrade in the configuration.
     */
    @SerialName("with_time_proration")
    WITH_TIME_PRORATION,
    @SerialName("charge_prorated_price")
    CHARGE_PRORATED_PRICE,
    @SerialName("without_proration")
    WITHOUT_PRORATION,
    @SerialName("charge_full_price")
    CHARGE_FULL_PRICE,
    @SerialName("deferred")
    DEFERRED,
}
