package io.fenteno.storage.userData

import kotlinx.coroutines.launch

/**
 * Returns at once; the removal runs later in a launched coroutine.
 */
internal fun PLYUserDataStorage.removeUserAttribute(key: String, source: PLYUserAttributeSource) {
    launch {
        removeUserAttributeInternal(key, source)
    }
}
