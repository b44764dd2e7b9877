package io.fenteno.telemetry.crash

import java.io.File

/**
 * Filesystem store for a parked JVM crash record (`crash.json`, see
 * [JvmCrashPersistedRecord]). [claim] renames `crash.json` to `crash.processing.json`
 * so a record is processed only by whoever wins the rename.
 */
internal object JvmCrashFileStore {

    private const val FILE = "crash.json"

    // Internal rename-claim target marking "claimed/processing".
    private const val PROCESSING_FILE = "crash.processing.json"

    /**
     * Claims a pending crash record for processing.
     *
     * An existing processing file is read again as is; otherwise `crash.json` is renamed
     * to the processing file. An empty processing file is deleted. Returns null when there
     * is nothing to claim or any step fails. The caller deletes the processing file through
     * [Claim.release] once it is done with the record.
     */
    fun claim(directory: File?): Claim? {
        return try {
            directory ?: return null
            val processing = File(directory, PROCESSING_FILE)
            // A processing file left behind by an earlier claim that was never released is reused,
            // so the record survives a crash that happens mid-processing.
            if (!processing.exists()) {
                val pending = File(directory, FILE)
                // The rename is the claim: when it fails, for instance because another claimer
                // already moved the file, this caller gets nothing.
                if (!pending.exists() || !pending.renameTo(processing)) return null
            }
            val json =
                processing.readText().takeIf { it.isNotEmpty() } ?: run {
                    processing.delete()
                    return null
                }
            Claim(json, processing)
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Claimed-read result: the parked json plus the processing file to delete once the
     * record has been handled.
     */
    class Claim internal constructor(val json: String, private val file: File) {
        /** Deletes the processing file. */
        fun release() {
            try { file.delete() } catch (_: Throwable) { /* best-effort */ }
        }
    }

    fun write(
        directory: File?,
        json: String,
    ) {
        try {
            directory ?: return
            if (!directory.exists()) directory.mkdirs()
            // This overwrites any pending record that has not been claimed yet, so only the latest
            // crash is kept.
            File(directory, FILE).writeText(json)
        } catch (_: Throwable) {
            // File write failure (disk-full / IO): silently dropped.
        }
    }
}
