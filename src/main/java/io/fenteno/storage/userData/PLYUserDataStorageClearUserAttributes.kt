package io.fenteno.storage.userData

import kotlinx.coroutines.launch

/**
 * Returns at once; the clear runs later in a coroutine launched on this storage's scope.
 */
internal fun PLYUserDataStorage.clearUserAttributes() {
    launch {
        clearUserAttributesInternal()
    }
}
