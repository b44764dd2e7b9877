package io.fenteno.telemetry.crash

import java.util.Collections
import java.util.IdentityHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Turn a captured JVM [Throwable] into a bounded crash-record row carrying a
 * `ply.callstack.v1` envelope.
 *
 * The envelope holds one `"threads"` entry: the throwable's own frames
 * flattened to [AnrFrame]s, its causes under `"causes"`, and a **bounded**
 * `"suppressed"` block built from the suppressed exceptions of the chain
 * (see [selectSuppressed]).
 *
 * Caps (all enforced by [build]):
 * - **500** total frames across the throwable, its causes and the suppressed
 *   block (the throwable's own frames are budgeted first);
 * - **256** causes walked per chain (cycle-guarded);
 * - **64** suppressed exceptions retained, those with an `io.fenteno.`
 *   frame first;
 * - everything wrapped in `runCatching` — [process] never throws.
 */
internal object JvmCrashProcessor {

    /** Total frames retained across the throwable, its causes and the suppressed block. */
    private const val MAX_FRAMES_TOTAL = 500

    /** Cause-chain depth ceiling. */
    private const val MAX_CAUSES = 256

    /** Max suppressed exceptions retained (those with a Fenteno frame first). */
    private const val MAX_SUPPRESSED = 64

    /**
     * Process [throwable] into a bounded crash record.
     *
     * Never throws: any failure while walking the throwable yields `null`
     * rather than an exception on the crash path.
     *
     * @return the crash record, or `null` on any unexpected processing failure.
     */
    fun process(throwable: Throwable): JvmCrashProcessedRecord? =
        runCatching { build(throwable) }.getOrNull()

    /**
     * Whether [throwable] is attributed to the Fenteno SDK — true when an
     * `io.fenteno.` frame appears ANYWHERE in the chain (causes /
     * suppressed included). The walk is bounded and cycle-guarded. Never
     * throws; any failure yields `false`.
     */
    fun isAttributed(throwable: Throwable): Boolean = runCatching {
        // Identity-based, so two distinct throwables that compare equal are both visited, and a
        // cause or suppressed cycle ends the walk.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        val queue = ArrayDeque<Throwable>()
        if (seen.add(throwable)) queue.addLast(throwable)
        var steps = 0
        // Hard step cap of 1024 bounds the scan even in a wide suppressed tree; the queue makes it
        // breadth-first, so nearer exceptions are checked before deep ones.
        while (queue.isNotEmpty() && steps++ < 1024) {
            val t = queue.removeFirst()
            // Returns on the first Fenteno frame found; later entries in the queue are never
            // examined.
            if (t.stackTrace.any { it.className.startsWith("io.fenteno.") }) return@runCatching true
            t.cause?.let { if (seen.add(it)) queue.addLast(it) }
            t.suppressed.forEach { if (seen.add(it)) queue.addLast(it) }
        }
        false
    }.getOrDefault(false)

    /**
     * Build the record: walk the cause chain, spend the shared frame budget on
     * the throwable, then its causes, then the selected suppressed exceptions,
     * and encode everything as a `ply.callstack.v1` envelope.
     */
    private fun build(throwable: Throwable): JvmCrashProcessedRecord {
        // Walk the cause chain once (cycle-guarded, capped).
        val causes = mutableListOf<Throwable>()
        run {
            val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
            var cur: Throwable? = throwable
            var n = 0
            // Stops at null, at MAX_CAUSES entries, or when a throwable repeats; a
            // self-referencing cause therefore yields a one-element list holding the throwable
            // itself.
            while (cur != null && n < MAX_CAUSES && seen.add(cur)) {
                causes.add(cur)
                cur = cur.cause
                n++
            }
        }

        // One counter shared by every framesOf call: with 500 frames, a 400-frame throwable leaves
        // 100 for all causes and suppressed entries combined.
        var frameBudget = MAX_FRAMES_TOTAL
        var truncated = false

        // The ONLY place the total budget is enforced. The counter is shared by
        // the throwable, its causes AND the suppressed block, so the bound holds
        // across all of them; running out marks the record as truncated.
        fun framesOf(t: Throwable): List<AnrFrame> {
            // Tolerates a null stack trace array by treating it as empty.
            val raw = t.stackTrace ?: emptyArray()
            val take = minOf(raw.size, frameBudget)
            // Truncation is flagged even when only part of a trace is dropped, and for every later
            // throwable that finds the budget already at zero.
            if (raw.size > frameBudget) truncated = true
            frameBudget -= take
            return raw.asList().take(take).map(::toFrame)
        }

        // The throwable's own frames, budgeted first.
        val frames = framesOf(causes.first())

        // Index 0 of causes is the throwable itself, so only the real causes are listed here, in
        // chain order.
        val causesArray = buildJsonArray {
            causes.drop(1).forEach { cause ->
                val causeFrames = framesOf(cause)
                add(
                    buildJsonObject {
                        put("type", cause.javaClass.name)
                        put("frames", buildJsonArray { causeFrames.forEach { add(it.toJson()) } })
                    },
                )
            }
        }
        // Every selected suppressed exception contributes its whole cause spine.
        val suppressedArray = buildJsonArray {
            // Suppressed spines are budgeted after all causes, so they are the first to lose
            // frames when the budget runs short.
            selectSuppressed(causes).forEach { sup -> causeSpine(sup).forEach { t ->
                val f = framesOf(t)
                add(
                    buildJsonObject {
                        put("type", t.javaClass.name)
                        put("frames", buildJsonArray { f.forEach { add(it.toJson()) } })
                    },
                )
            } }
        }

        // `FaultingFrame` when the first non-framework frame is Fenteno code,
        // `InStack` otherwise.
        val firstAppFrame = frames.firstOrNull { !FramePrefixes.isFrameworkFrame(it.cls) }
        // Attribution looks only at the top throwable's retained frames, not at causes or
        // suppressed entries.
        val attribution =
            if (firstAppFrame?.cls?.startsWith("io.fenteno.") == true) {
                AnrAttribution.FaultingFrame
            } else {
                AnrAttribution.InStack
            }

        val envelopeJson = buildJsonObject {
            put("v", "ply.callstack.v1")
            put("threads", buildJsonArray {
                add(buildJsonObject {
                    // One thread — the faulting (uncaught) one.
                    put("attributed", true)
                    put("frames", buildJsonArray { frames.forEach { add(it.toJson()) } })
                    put("causes", causesArray)
                    put("suppressed", suppressedArray)
                    put("truncated", truncated)
                })
            })
        }.toString()

        // The faulting frame is set only for FaultingFrame, where firstAppFrame is known to be
        // non-null, so the non-null assertion holds.
        return JvmCrashProcessedRecord(
            attribution = attribution,
            faultingFrame = if (attribution == AnrAttribution.FaultingFrame) {
                "${firstAppFrame!!.cls}#${firstAppFrame.mth}"
            } else {
                null
            },
            exceptionType = throwable.javaClass.name,
            message = throwable.message ?: "",
            stacktraceJson = envelopeJson,
            truncated = truncated,
        )
    }

    /**
     * Same walk as the cause chain in build: identity-based, cycle-guarded, at most MAX_CAUSES
     * entries, starting with the throwable itself.
     */
    private fun causeSpine(throwable: Throwable): List<Throwable> {
        val chain = mutableListOf<Throwable>()
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = throwable
        var steps = 0
        while (current != null && steps++ < MAX_CAUSES && seen.add(current)) {
            chain.add(current)
            current = current.cause
        }
        return chain
    }

    /**
     * Pick the suppressed exceptions of [chain] to report: at most
     * [MAX_SUPPRESSED], those whose cause spine carries an `io.fenteno.`
     * frame ahead of the rest. At most 512 suppressed exceptions are examined.
     */
    private fun selectSuppressed(chain: List<Throwable>): List<Throwable> {
        val withSdkFrame = ArrayList<Throwable>(MAX_SUPPRESSED)
        val withoutSdkFrame = ArrayList<Throwable>(MAX_SUPPRESSED)
        var scanned = 0
        for (t in chain) {
            for (sup in t.suppressed) {
                // Global cap of 512 across the whole chain; the outer check below stops the scan
                // once it is reached.
                if (scanned++ >= 512) break
                // A suppressed exception counts as SDK-related if any throwable in its cause spine
                // has a Fenteno frame.
                val hasSdkFrame = causeSpine(sup).any { c ->
                    c.stackTrace.any { it.className.startsWith("io.fenteno.") }
                }
                // Each bucket fills to MAX_SUPPRESSED in scan order; later entries for a full
                // bucket are dropped silently.
                if (hasSdkFrame && withSdkFrame.size < MAX_SUPPRESSED) {
                    withSdkFrame.add(sup)
                } else if (!hasSdkFrame && withoutSdkFrame.size < MAX_SUPPRESSED) {
                    withoutSdkFrame.add(sup)
                }
            }
            if (scanned >= 512) break
        }
        // With 64 SDK entries, no non-SDK entry survives; with 10, up to 54 non-SDK entries fill
        // the rest.
        return (withSdkFrame + withoutSdkFrame).take(MAX_SUPPRESSED)
    }

    private fun toFrame(e: StackTraceElement): AnrFrame =
        AnrFrame(
            cls = e.className,
            mth = e.methodName,
            file = e.fileName,
            line = e.lineNumber.takeIf { it >= 0 },
        )

    private fun AnrFrame.toJson(): JsonObject =
        buildJsonObject {
            put("cls", cls)
            put("mth", mth)
            file?.let { put("file", it) }
            line?.let { put("ln", it) }
        }
}
