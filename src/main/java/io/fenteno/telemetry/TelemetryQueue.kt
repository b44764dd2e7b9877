/*
 * Keeps a file-backed queue of telemetry signals. Each enqueued payload is Base64-encoded into a
 * JSON line, held in memory and appended to queue.jsonl. The file is rewritten whenever entries
 * leave the queue. Any public member except remove with an empty collection first loads the file,
 * skipping lines that are stale or unreadable. Callers peek a batch, then pass delivered ids to
 * remove. Entries lost to the disk cap or to removeAsDropped are counted in droppedCount.
 */
package io.fenteno.telemetry

import android.util.Base64
import java.io.File

internal class TelemetryQueue(
    private val directoryProvider: () -> File?,
    private val clock: () -> Long,
    private val familyAllowed: (SignalFamily) -> Boolean,
) {
    private companion object {
        /** RAM triggers byte-based upload; disk cap protects storage. */
        const val ramTriggerBytes = 200_000
        const val diskCapBytes = 512_000L
    }

    private var file: File? = null
    private var loaded = false
    private var nextId = 0L
    private val entries = mutableListOf<Entry>()
    private var droppedCount = 0

    /** Set by [enqueue]: false means the line never reached disk. */
    var lastAppendReachedDisk: Boolean = false
        private set

    /**
     * Until the provider returns a directory, loaded stays false and this retries on each call.
     * Meanwhile file is null, so entries live only in memory and appends report failure.
     */
    private fun ensureLoaded() {
        if (loaded) return
        val directory = directoryProvider() ?: return
        loaded = true
        file = File(directory, "queue.jsonl")
        directory.mkdirs()
        load(file ?: return)
    }

    private fun load(file: File) {
        if (!file.exists()) return
        var invalid = false
        var stale = false
        val now = clock()
        for (line in runCatching { file.readText() }.getOrNull()
            ?.lineSequence()
            ?.filter { it.isNotBlank() }
            .orEmpty()
        ) {
            val decoded = runCatching {
                TelemetryJson.json.decodeFromString<TelemetryQueueLine>(line)
            }.getOrNull()
            if (decoded == null) {
                invalid = true
                continue
            }
            // Lines older than 24 hours (86,400,000 ms) are skipped. For example, a line stamped
            // 25 hours before now is dropped and causes a rewrite.
            if (now - decoded.timestampMillis > 24 * 3_600_000L) {
                stale = true
                continue
            }
            val signal = TelemetrySignal.values().firstOrNull { it.wireName == decoded.signal }
            val family = SignalFamily.values().firstOrNull { it.wireName == decoded.family }
            if (signal == null || family == null) {
                invalid = true
                continue
            }
            // Ids are assigned afresh from nextId on each load and never written to disk, so an id
            // only identifies an entry within this instance.
            entries += Entry(nextId++, signal, decoded.payload, decoded.timestampMillis, family)
        }
        // Self-heal: rewrite only when corrupt or aged-out lines were dropped.
        if (invalid || stale) rewrite()
    }

    private fun appendLine(entry: Entry): Boolean {
        val f = file ?: return false
        // Write failure is returned rather than thrown; enqueue exposes it through
        // lastAppendReachedDisk.
        return runCatching { f.appendText(entry.line + "\n") }.isSuccess
    }

    private fun decode(base64: String): String =
        String(Base64.decode(base64, Base64.NO_WRAP), Charsets.UTF_8)

    private fun rewrite() {
        val f = file ?: return
        // Writes the whole in-memory list, so after any removal the file mirrors entries exactly.
        runCatching { f.writeText(entries.joinToString("") { it.line + "\n" }) }
    }

    /** Returns true when RAM threshold is reached (caller should schedule upload immediately). */
    fun enqueue(signal: TelemetrySignal, payloadJson: String, family: SignalFamily): Boolean {
        ensureLoaded()
        val payloadB64 = Base64.encodeToString(payloadJson.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val entry = Entry(nextId++, signal, payloadB64, clock(), family)
        entries += entry
        lastAppendReachedDisk = appendLine(entry)
        var dropped = false
        // Evicts the oldest entries first until the total is at most 512,000 bytes. A new entry
        // larger than the cap on its own is evicted as well.
        while (sizeBytes > diskCapBytes && entries.isNotEmpty()) {
            entries.removeAt(0)
            droppedCount++
            dropped = true
        }
        if (dropped) rewrite()
        // Checked after eviction, so true means at least 200,000 bytes are still queued.
        return sizeBytes >= ramTriggerBytes
    }

    val sizeBytes: Long
        get() {
            ensureLoaded()
            // Recomputed on every read by summing each entry's lineBytes.
            return entries.sumOf { it.lineBytes.toLong() }
        }

    fun peek(signal: TelemetrySignal, limit: Int): List<TelemetryQueueItem> {
        ensureLoaded()
        // Takes the first limit matches in insertion order. Entries whose family is disallowed are
        // skipped but stay queued.
        val candidates = entries
            .asSequence()
            .filter { it.signal == signal && familyAllowed(it.family) }
            .take(limit)
            .map { it.id to runCatching { decode(it.payload) }.getOrNull() }
            .toList()
        // Undecodable payloads are dropped, not retried; never fail the batch over one bad entry.
        candidates.filter { it.second == null }.map { it.first }.takeIf { it.isNotEmpty() }?.let {
            removeAsDropped(it)
        }
        return candidates.mapNotNull { (id, json) -> json?.let { TelemetryQueueItem(id, signal, it) } }
    }

    /** Purges every queued signal. */
    fun purgeAll() {
        ensureLoaded()
        removeAsDropped(entries.map { it.id })
    }

    fun remove(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        ensureLoaded()
        val drop = ids.toHashSet()
        // The file is rewritten only if at least one id matched; ids not in the queue are ignored.
        if (entries.removeAll { it.id in drop }) rewrite()
    }

    fun removeAsDropped(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        // Adds the full size of ids, including ids not present in the queue, before removing.
        droppedCount += ids.size
        remove(ids)
    }

    private data class Entry(
        val id: Long,
        val signal: TelemetrySignal,
        val payload: String,
        private val timestampMillis: Long,
        val family: SignalFamily,
    ) {
        val line: String = TelemetryJson.json.encodeToString(
            TelemetryQueueLine.serializer(),
            TelemetryQueueLine(signal.wireName, payload, timestampMillis, family.wireName),
        )
        /**
         * The extra byte is the newline written after each line, so the sum tracks the file's
         * length.
         */
        val lineBytes: Int = line.toByteArray(Charsets.UTF_8).size + 1
    }
}
