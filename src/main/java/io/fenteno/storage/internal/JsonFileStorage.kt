package io.fenteno.storage.internal

import Ke.M_2
import Ke.N_2
import Ke.b0_2
import Ke.i_2
import Ke.y0_2

import Uc.m_2

import bf.L_2
import bf.b_2

import He.d_2
import He.r_2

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
    private val json: b_2,
    private val serializer: We.b_2<T>,
    private val scope: M_2,
) {
    /**
     * The folder is resolved once, on first access, so the context must be available by then.
     */
    private val folder: File by m_2.b {
        File(PortHolder.storageDependencies.safeContext?.filesDir, "fenteno")
    }
    private val file: File get() = File(folder, fileName)
    private val writeLock = Any()
    private var saveJob: y0_2? = null

    /**
     * Reads and deserializes the file. Returns `null` if the file is missing,
     * the content is blank, or any parsing or I/O error occurs.
     */
    public suspend fun load(createIfMissing: Boolean = false): T? = i_2.j(b0_2.b()) {
        try {
            if (createIfMissing) createFileIfMissing()
            if (!hasFile()) return@j null
            FileInputStream(file).use {
                val raw = it.readBytes().toString(d_2.b)
                // A blank file, such as one just made by createFileIfMissing, decodes to null
                // instead of failing as invalid JSON.
                if (r_2.p0(raw)) null else json.b<T>(serializer, raw)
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
    ): y0_2 {
        // Only the most recent save may write, so a newer snapshot is never overwritten by an
        // older one finishing later.
        saveJob?.cancel()
        return i_2.d(scope, b0_2.b()) {
            awaitReady?.invoke()
            // The check runs after awaitReady because cancellation may arrive while waiting; a
            // cancelled job must not truncate the file.
            if (!N_2.g(this)) return@d
            try {
                // FileOutputStream truncates on open, so the lock keeps concurrent writers from
                // interleaving or truncating each other's output.
                synchronized(writeLock) {
                    FileOutputStream(file).use { stream ->
                        L_2.b(json, serializer, content(), stream)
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
        i_2.d(scope, b0_2.b()) {
            // Before the storage dependencies are initialized the folder path may lack filesDir,
            // so creation is skipped instead of retried.
            if (!PortHolder.storageDependencies.isInitialized) return@d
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
