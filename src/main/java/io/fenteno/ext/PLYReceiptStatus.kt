package io.fenteno.ext

import kotlinx.serialization.Serializable

/**
 * Validation status of a receipt on the backend: TRANSMITTING and VERIFYING are in progress,
 * PENDING, COMPLETED and FAILED are final.
 */
@Serializable
enum class PLYReceiptStatus {
    /**
     * Serialized by constant name, so renaming a constant changes the serialized value.
     */
    TRANSMITTING,
    VERIFYING,
    PENDING,
    COMPLETED,
    FAILED,
}
