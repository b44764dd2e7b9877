package io.fenteno.storage

import android.content.Context
import io.fenteno.internal.contracts.PortHolder
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One-time migration from cacheDir to filesDir for persistent storage files.
 */
internal object PLYStorageMigrationHelper {

    /**
     * Only these names are moved or deleted; any other file in the old directory stays, which
     * keeps that directory from being removed.
     */
    val FILES_TO_MIGRATE = listOf(
        "user_data.json",
        "user_purchases.json",
        "user_subscriptions_storage.json",
        "user_active_subscriptions.json",
        "content_ids.json"
    )

    /** Logger resolved at call time. */
    private val logger get() = PortHolder.loggerPort

    /**
     * Migrate files from old location (cacheDir/fenteno/) to new location (filesDir/fenteno/).
     *
     * Per-file migration is stateless and idempotent. Safety guards:
     * - Never delete an old file unless the new file exists and is non-empty
     * - Clean up its own `.tmp` files at startup
     * - Restrict migration to [FILES_TO_MIGRATE] so unrelated app files are never touched
     * - Only remove the old cacheDir/fenteno directory once it is empty
     */
    suspend fun migrateFromCacheDirIfNeeded(context: Context) = withContext(Dispatchers.IO) {
        // Same "fenteno" subdirectory name on both sides, so each file keeps its name across
        // the move.
        val oldDir = File(context.cacheDir, "fenteno")
        val newDir = File(context.filesDir, "fenteno")

        // Nothing to migrate if old directory doesn't exist
        if (!oldDir.exists()) return@withContext

        // Create the new directory if needed
        if (!newDir.exists()) newDir.mkdirs()

        // Clean up any .tmp files left behind by a previous failed migration
        cleanUpStaleTempFiles(newDir)

        // Migrate only the fenteno storage files
        for (fileName in FILES_TO_MIGRATE) {
            // One failing file does not stop the others; it stays in the old directory and is
            // tried again next launch.
            try {
                migrateFile(File(oldDir, fileName), File(newDir, fileName))
            } catch (e: Throwable) {
                logger.w("Migration failed for $fileName, will retry on next launch.", e)
            }
        }

        // Remove the old directory only once empty
        if (oldDir.exists() && oldDir.list()?.isEmpty() == true) {
            // delete() only succeeds on an empty directory, and list() returning null skips it.
            oldDir.delete()
        }
    }

    /** Remove `.tmp` files left behind by a previous failed migration. */
    private fun cleanUpStaleTempFiles(newDir: File) {
        // Runs before any copy so a leftover temp file cannot be mistaken for real data.
        newDir.listFiles()
            ?.filter { it.extension == "tmp" }
            ?.forEach { it.delete() }
    }

    /**
     * Migrate a single file from old location to new location.
     *
     * 1. If new file exists with content → old is stale, delete it
     * 2. If new file missing → rename old → new
     * 3. If rename fails → copy via temp file, then rename temp → new,
     *    and only delete old after the new file is in place
     */
    private fun migrateFile(oldFile: File, newFile: File) {
        if (!oldFile.exists()) return

        // An empty new file counts as missing, so the old copy still replaces it instead of being
        // deleted.
        if (newFile.exists() && newFile.length() > 0) {
            // New file already has content — old file is stale
            oldFile.delete()
            return
        }

        // Try a plain rename first
        if (oldFile.renameTo(newFile)) return

        // Rename failed — copy through a temp file, then swap it in
        val tempFile = File(newFile.parent, "${newFile.name}.tmp")
        // Reached when renameTo fails, for example across file systems.
        try {
            // overwrite = true replaces a temp file a concurrent or earlier run may have left.
            oldFile.copyTo(tempFile, overwrite = true)
            if (tempFile.renameTo(newFile)) {
                // Old file is deleted only after the new one is in place, so data exists in at
                // least one location at every step.
                oldFile.delete()
            }
            // If rename of temp → new fails, old file is preserved for next attempt
        } catch (e: Throwable) {
            logger.w("Migration failed for ${oldFile.name}: ${e.message}", e)
        } finally {
            // Always clean up temp file if it wasn't renamed
            if (tempFile.exists()) tempFile.delete()
        }
    }
}
