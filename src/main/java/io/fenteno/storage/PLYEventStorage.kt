package io.fenteno.storage

import io.fenteno.storage.internal.JsonFileStorage
import io.fenteno.storage.internal.StorageJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/**
 * A queue of events waiting for the tracking endpoint, oldest first, kept in a file under
 * `filesDir/fenteno/` so that events not yet acknowledged survive a restart. The file is read on
 * first use and written after every change.
 */
internal class PLYEventStorage<T : Any>(
    fileName: String,
    serializer: KSerializer<T>,
    scope: CoroutineScope,
) {
    private val file = JsonFileStorage(fileName, StorageJson.json, ListSerializer(serializer), scope)
    private val items = mutableListOf<T>()
    private val mutex = Mutex()
    private var loaded = false

    /**
     * Every operation goes through here, so the file is read once, under the mutex, before any
     * read or change of items.
     */
    private suspend fun <R> locked(block: () -> R): R = mutex.withLock {
        if (!loaded) {
            // Events queued before the file was read go after the stored ones.
            items.addAll(0, file.load(createIfMissing = true).orEmpty())
            loaded = true
        }
        block()
    }

    /**
     * The save gets a copy taken under the lock, so later changes to items cannot alter what is
     * written.
     */
    private fun persist() {
        val snapshot = items.toList()
        file.save { snapshot }
    }

    suspend fun add(item: T) = locked {
        items.add(item)
        persist()
    }

    /** The [count] oldest events. */
    suspend fun first(count: Int): List<T> = locked { items.take(count) }

    suspend fun size(): Int = locked { items.size }

    suspend fun remove(sent: Collection<T>) = locked {
        // Removal is by equality: every queued item equal to a sent one leaves. The file is
        // written only if something was removed.
        if (items.removeAll(sent.toSet())) persist()
    }

    suspend fun clear() = locked {
        items.clear()
        persist()
    }
}
