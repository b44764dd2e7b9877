package io.fenteno.storage.userData

import io.fenteno.ext.PLYDataProcessingLegalBasis
import kotlinx.coroutines.launch

/**
 * Fire-and-forget: the attribute is set later in a launched coroutine.
 */
internal fun PLYUserDataStorage.setUserAttribute(
    key: String,
    value: PLYUserAttributeValue,
    processingLegalBasis: PLYDataProcessingLegalBasis,
    source: PLYUserAttributeSource
) {
    launch {
        setUserAttributeInternal(key, value, processingLegalBasis, source)
    }
}
