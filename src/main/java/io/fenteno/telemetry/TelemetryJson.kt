package io.fenteno.telemetry

import kotlinx.serialization.json.Json

/**
 * Single configured Json instance for the telemetry pipeline.
 *
 * - `explicitNulls = false` keeps nullable fields absent; `ignoreUnknownKeys` for decode tolerance.
 */
internal object TelemetryJson {
    val json = Json {
        // Defaults are written out, so decoders see every non-null field even when unchanged.
        encodeDefaults = true
        explicitNulls = false
        ignoreUnknownKeys = true
        prettyPrint = false
        // Lenient and coerced input lets malformed or null values decode to defaults instead of
        // throwing.
        isLenient = true
        coerceInputValues = true
    }
}
