package io.fenteno.telemetry

import io.fenteno.telemetry.otlp.OtlpEnvelope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Drains the [queue] to the collector: each flush peeks a batch per signal, wraps it in one OTLP
 * envelope ([OtlpEnvelope.envelope]) and posts it through [exporter] to
 * `<endpoint>/v1/{traces|logs|metrics}`.
 *
 * - success: the batch leaves the queue;
 * - retryable (429/502/503/504 or network): the batch stays queued and the next flush waits for
 *   the `Retry-After` delay, or an exponential backoff when none was given;
 * - fatal: the batch is dropped ([TelemetryQueue.removeAsDropped]).
 *
 * Flushes run on [scope] / [dispatcher]; concurrent flush requests coalesce into one drain.
 */
internal class TelemetryBatcher(
    private val queue: TelemetryQueue,
    private val exporter: TelemetryExporter,
    private val endpoint: String,
    private val headers: Map<String, String>,
    private val otelKey: String?,
    private val resourceJson: JsonObject,
    private val scopeJson: JsonObject,
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private val elapsedRealtimeMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    // Guards flushJob, retryJob, flushRequested and backoffUntilMillis; the queue has its own
    // lock. consecutiveRetries is touched only by the single running drain.
    private val lock = Any()

    @Volatile
    private var running = false
    private var flushJob: Job? = null
    private var retryJob: Job? = null
    private var flushRequested = false

    /** No export is attempted before this time (monotonic millis); set by a retryable outcome. */
    private var backoffUntilMillis = 0L
    private var consecutiveRetries = 0

    /**
     * Queues one encoded signal. Returns true when it reached disk (durably accepted); crossing
     * the queue's size trigger starts a flush.
     */
    fun enqueue(signal: TelemetrySignal, payloadJson: String, family: SignalFamily = SignalFamily.TRACING): Boolean {
        // The append and its disk flag are read under one lock, so the flag belongs to this
        // append.
        val (flushNow, durable) = synchronized(queue) {
            queue.enqueue(signal, payloadJson, family) to queue.lastAppendReachedDisk
        }
        if (flushNow) flush("size")
        return durable
    }

    fun start() {
        running = true
    }

    /** Stops flushing; an export already on the wire completes, nothing new is started. */
    fun stop() {
        running = false
        synchronized(lock) {
            retryJob?.cancel()
            retryJob = null
            flushRequested = false
        }
    }

    /** Requests a drain of every signal; [reason] names the trigger (activation, background, size, retry). */
    fun flush(reason: String) {
        // A request made while stopped is dropped, not deferred.
        if (!running) return
        synchronized(lock) {
            if (flushJob?.isActive == true) {
                // The running drain goes round once more when it is done.
                flushRequested = true
                return
            }
            // During a backoff the request becomes one delayed retry instead of a drain.
            val waitMillis = backoffUntilMillis - elapsedRealtimeMillis()
            if (waitMillis > 0) {
                scheduleRetryLocked(waitMillis)
                return
            }
            flushJob = scope.launch(dispatcher) { drainLoop() }
        }
    }

    private fun scheduleRetryLocked(waitMillis: Long) {
        // At most one retry is pending; further requests within the backoff window fold into it.
        if (retryJob?.isActive == true) return
        retryJob = scope.launch(dispatcher) {
            delay(waitMillis)
            flush("retry")
        }
    }

    private fun drainLoop() {
        while (true) {
            val retryInMillis = drainOnce()
            synchronized(lock) {
                if (retryInMillis != null) {
                    // A retryable outcome ends the drain. Pending requests are cleared because the
                    // scheduled retry drains every signal anyway.
                    backoffUntilMillis = elapsedRealtimeMillis() + retryInMillis
                    flushRequested = false
                    if (running) scheduleRetryLocked(retryInMillis)
                    return
                }
                // Goes round again only if a flush was asked for meanwhile and the batcher still
                // runs.
                if (!flushRequested || !running) {
                    flushRequested = false
                    return
                }
                flushRequested = false
            }
        }
    }

    /** One pass over every signal; returns the wait before the next try after a retryable outcome. */
    private fun drainOnce(): Long? {
        // Signals drain in enum order. A retryable outcome on one ends the pass, so the later
        // signals wait for the retry.
        for (signal in TelemetrySignal.values()) {
            // Checked before each batch, so stop() halts the drain between exports.
            while (running) {
                val items = synchronized(queue) { queue.peek(signal, MAX_BATCH_ITEMS) }
                if (items.isEmpty()) break
                val ids = items.map { it.id }
                // Payloads that fail to parse are left out of the body, but their ids still leave
                // the queue with the batch.
                val fragments = items.mapNotNull { item ->
                    runCatching { TelemetryJson.json.parseToJsonElement(item.payloadJson) }.getOrNull()
                }
                // A batch made only of unparsable payloads is dropped, and the next batch is
                // peeked.
                if (fragments.isEmpty()) {
                    synchronized(queue) { queue.removeAsDropped(ids) }
                    continue
                }
                val body = TelemetryJson.json.encodeToString(
                    JsonObject.serializer(),
                    OtlpEnvelope.envelope(signal, resourceJson, scopeJson, fragments),
                )
                // Backoff without Retry-After starts at 5 s and doubles: 5, 10, 20, 40, 80, 160 s.
                // The shift stops at 6 (320 s), which is capped at 300 s. A Retry-After of 0 still
                // waits 1 s.
                when (val outcome = exporter.export(endpoint, signal, headers, otelKey, body)) {
                    is TelemetryExportOutcome.Success -> {
                        consecutiveRetries = 0
                        synchronized(queue) { queue.remove(ids) }
                    }
                    is TelemetryExportOutcome.Retryable -> {
                        // The batch stays queued for the next attempt.
                        consecutiveRetries++
                        return outcome.retryAfterSeconds?.let { (it * 1_000L).coerceAtLeast(1_000L) }
                            ?: (BASE_BACKOFF_MILLIS shl (consecutiveRetries - 1).coerceAtMost(6))
                                .coerceAtMost(MAX_BACKOFF_MILLIS)
                    }
                    is TelemetryExportOutcome.Fatal -> {
                        synchronized(queue) { queue.removeAsDropped(ids) }
                    }
                }
                // A batch shorter than the maximum means the signal is empty; a full batch peeks
                // again.
                if (items.size < MAX_BATCH_ITEMS) break
            }
        }
        return null
    }

    private companion object {
        /** Items per export request. */
        const val MAX_BATCH_ITEMS = 512
        const val BASE_BACKOFF_MILLIS = 5_000L
        const val MAX_BACKOFF_MILLIS = 300_000L
    }
}
