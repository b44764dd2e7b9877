/*
 * Holds one serializable user attribute as a key, a typed value and a legal basis for processing
 * it.
 */
package io.fenteno.storage.userData

import io.fenteno.ext.PLYDataProcessingLegalBasis
import kotlinx.serialization.Serializable

/**
 * When a caller or decoded payload omits processingLegalBasis, it defaults to OPTIONAL.
 */
@Serializable
data class PLYUserAttribute(
    val key: String,
    val value: PLYUserAttributeValue,
    val processingLegalBasis: PLYDataProcessingLegalBasis = PLYDataProcessingLegalBasis.OPTIONAL,
)
