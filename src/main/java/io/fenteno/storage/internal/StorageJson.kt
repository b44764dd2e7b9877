package io.fenteno.storage.internal

import kotlinx.serialization.json.Json

/**
 * Shared [Json] instance used for the storage files.
 */
public object StorageJson {
    /**
     * Every storage file reads and writes with this single configuration, so changing a flag
     * affects existing files on disk.
     */
    public val json: Json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
        coerceInputValues = true
        prettyPrint = false
    }
}
