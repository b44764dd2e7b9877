package io.fenteno.network

import kotlinx.serialization.json.Json

/**
 * The [Json] the SDK reads and writes backend bodies with: unknown keys and unknown enum values
 * are ignored (the backend may be newer than the SDK), nulls are left out of the bodies it sends.
 */
internal object PLYJsonProvider {
    val json: Json = Json {
        ignoreUnknownKeys = true
        // With coerceInputValues, a null or unknown value for a field with a default reads as that
        // default.
        coerceInputValues = true
        explicitNulls = false
        encodeDefaults = true
        isLenient = true
    }
}
