/*
 * Persists one JSON element as config.json inside a given directory and reads it back. Any
 * failure, including a null directory, a missing file or unparsable text, yields null on read and
 * a silent no-op on write.
 */
package io.fenteno.telemetry

import kotlinx.serialization.json.JsonElement
import java.io.File

internal object TelemetryConfigCache {
    fun read(directory: File?): JsonElement? {
        try {
            if (directory == null) return null
            val file = File(directory, "config.json")
            if (!file.exists()) return null
            val content = file.readText()
            return TelemetryJson.json.parseToJsonElement(content)
        } catch (_: Throwable) { return null }
    }
    fun write(directory: File?, element: JsonElement?) {
        try {
            if (directory == null) return
            val file = File(directory, "config.json")
            // A null element clears the cache by deleting the file instead of writing.
            if (element == null) { file.delete(); return }
            if (!directory.exists()) directory.mkdirs()
            file.writeText(TelemetryJson.json.encodeToString(JsonElement.serializer(), element))
        } catch (_: Throwable) {}
    }
}
