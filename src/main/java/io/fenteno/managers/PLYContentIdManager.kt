package io.fenteno.managers

/**
 * Keeps the content id of the last displayed presentation across starts, in [PLYManager.storage].
 */
internal object PLYContentIdManager {

    fun save(contentId: String?) {
        PLYManager.storage.contentId = contentId
    }

    /**
     * Puts the stored content id back in use, as read at start.
     */
    fun retrieve() {
        // A null stored id leaves PLYStoreManager.contentId as it is rather than clearing it.
        PLYManager.storage.contentId?.let { stored ->
            PLYStoreManager.contentId = stored
        }
    }
}
