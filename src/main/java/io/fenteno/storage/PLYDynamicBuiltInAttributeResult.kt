package io.fenteno.storage

/**
 * Outcome of setting a dynamic built-in attribute: either the value was
 * stored, or it was skipped for the given reason.
 */
internal enum class PLYDynamicBuiltInAttributeResult {
    /**
     * Only STORED means the value was written; every other entry leaves storage unchanged.
     */
    STORED,
    SKIPPED_INVALID_KEY,
    SKIPPED_LIMIT_REACHED,
    SKIPPED_PRIVACY,
    SKIPPED_STORAGE_UNAVAILABLE
}
