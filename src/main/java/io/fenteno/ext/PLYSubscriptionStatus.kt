package io.fenteno.ext

import kotlinx.serialization.Serializable

/**
 * State of a subscription in its store.
 */
@Serializable
enum class PLYSubscriptionStatus {
    /**
     * Serialized by constant name, so renaming a constant changes the serialized value.
     */
    AUTO_RENEWING,
    IN_GRACE_PERIOD,
    AUTO_RENEWING_CANCELED,
    DEACTIVATED,
    ON_HOLD,
    PAUSED,
    REVOKED,
    UNPAID,
    EXPIRED,
    UNKNOWN,
}
