package io.fenteno.storage.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToStream

import io.fenteno.ext.LogLevel
import io.fenteno.internal.contracts.PortHolder

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * JSON-on-disk storage primitive.
 *
 * Keeps a single typed object in a file under `filesDir/fenteno/`:
 *
 *  1. lazy-resolve a `File` under `filesDir/fenteno/`
 *  2. check existence via `folder.list().contains(fileName)`
 *  3. create the file if missing
 *  4. read JSON → typed object (best-effort, nullable on failure)
 *  5. write typed object → JSON, on a background [scope], cancelling any
 *     previous `saveJob` still in flight
 *
 * Failures during load return null and are logged via `PortHolder.loggerPort`.
 * Failures during save are similarly logged but never bubble up.
 *
 * Threading:
 *  - [load] suspends and runs the file IO on the IO dispatcher.
 *  - [save] schedules a [scope]-launched write and returns immediately. If a
 *    previous save is still in flight it is cancelled.
 */
public class JsonFileStorage<T : Any>(
    private val fileName: String,
    private val json: Json,
    private val serializer: KSerializer<T>,
    private val scope: CoroutineScope,
) {
    /**
     * The folder is resolved once, on first access, so the context must be available by then.
     */
    private val folder: File by lazy {
        File(PortHolder.storageDependencies.safeContext?.filesDir, "fenteno")
    }
    private val file: File get() = File(folder, fileName)
    private val writeLock = Any()
    private var saveJob: Job? = null

    /**
     * Reads and deserializes the file. Returns `null` if the file is missing,
     * the content is blank, or any parsing or I/O error occurs.
     */
    public suspend fun load(createIfMissing: Boolean = false): T? = withContext(Dispatchers.IO) {
        try {
            if (createIfMissing) createFileIfMissing()
            if (!hasFile()) return@withContext null
            FileInputStream(file).use {
                val raw = it.readBytes().toString(Charsets.UTF_8)
                // A blank file, such as one just made by createFileIfMissing, decodes to null
                // instead of failing as invalid JSON.
                if (raw.isBlank()) null else json.decodeFromString(serializer, raw)
            }
        } catch (e: Throwable) {
            // Read failures are logged at INFO and yield null, so callers treat a corrupt file
            // like a missing one.
            PortHolder.loggerPort.internalLog(
                e.message ?: "Read $fileName failed",
                e, LogLevel.INFO,
            )
            null
        }
    }

    /**
     * Writes the object built by [content] to [file] as JSON, on a background
     * coroutine. Cancels and replaces any in-flight save.
     *
     * When given, [awaitReady] is awaited first; the write is skipped if the
     * scope is no longer active afterwards. [content] is invoked under the
     * write lock, once the file has been opened for writing.
     */
    public fun save(
        awaitReady: (suspend () -> Unit)? = null,
        content: () -> T,
    ): Job {
        // Only the most recent save may write, so a newer snapshot is never overwritten by an
        // older one finishing later.
        saveJob?.cancel()
        return scope.launch(Dispatchers.IO) {
            awaitReady?.invoke()
            // The check runs after awaitReady because cancellation may arrive while waiting; a
            // cancelled job must not truncate the file.
            if (!isActive) return@launch
            try {
                // FileOutputStream truncates on open, so the lock keeps concurrent writers from
                // interleaving or truncating each other's output.
                synchronized(writeLock) {
                    FileOutputStream(file).use { stream ->
                        json.encodeToStream(serializer, content(), stream)
                    }
                }
            } catch (e: Throwable) {
                PortHolder.loggerPort.internalLog(
                    e.message ?: "Saving $fileName failed",
                    e, LogLevel.ERROR,
                )
            }
        }.also { saveJob = it }
    }

    /**
     * Launches a background job that creates the folder + empty file if
     * missing, once the storage dependencies are initialized.
     *
     * Non-suspending and best-effort: failures are logged but not thrown.
     */
    public fun ensureFileExists() {
        scope.launch(Dispatchers.IO) {
            // Before the storage dependencies are initialized the folder path may lack filesDir,
            // so creation is skipped instead of retried.
            if (!PortHolder.storageDependencies.isInitialized) return@launch
            try {
                createFileIfMissing()
            } catch (e: Throwable) {
                PortHolder.loggerPort.log(
                    e.message ?: "Creating $fileName failed",
                    e, LogLevel.INFO,
                )
            }
        }
    }

    private fun createFileIfMissing() {
        if (!folder.exists()) folder.mkdirs()
        if (!hasFile()) file.createNewFile()
    }

    /**
     * A null listing, such as a missing folder, counts as no file. Only an exact name match
     * counts.
     */
    private fun hasFile(): Boolean = folder.list()?.toList()?.contains(fileName) == true
}
