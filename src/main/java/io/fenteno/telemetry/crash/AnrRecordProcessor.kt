package io.fenteno.telemetry.crash

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Pure, stateless ANR record post-processor.
 *
 * Reads a raw thread-dump string, extracts the **main-thread** stack, skips
 * framework frames (via [FramePrefixes]) when picking the faulting frame,
 * applies two-tier attribution and returns an [AnrProcessedRecord] carrying the
 * compact `ply.callstack.v1` envelope as a JSON string.
 *
 * This object is purely a function: it owns no lifecycle and touches no Android APIs.
 */
object AnrRecordProcessor {
    // ── internal regex patterns ──────────────────────────────────────────────

    /**
     * Matches the start of a thread block in a raw ANR trace.
     * Groups: [1] = thread name.
     */
    private val threadHeaderRegex =
        Regex("""^"([^"]+)".*tid=\d+.*$""")

    /**
     * Matches a single stack frame line inside a thread block.
     * Groups: [1] = class (FQN or obfuscated), [2] = method name,
     *         [3] = raw content inside the parentheses.
     *
     * Examples that match:
     *   `    at app.pkg.Screen.render(Screen.kt:42)`
     *   `    at java.lang.Object.wait(Native Method)`
     */
    private val frameRegex =
        Regex("""^\s*at\s+([\w$.\-]+)\.([\w$<>\-]+)\(([^)]*)\)\s*$""")

    /**
     * Splits `file:line` out of a parenthesised source string.
     * Groups: [1] = file name, [2] = line number.
     */
    private val fileLineRegex = Regex("""^(.*):(-?\d+)$""")

    /** Parenthesised source values that carry no file information. */
    private val NO_FILE_PARENS = setOf(
        "native method",
        "unknown source"
    )

    /** Safety cap: maximum number of frames included per thread. */
    private const val MAX_FRAMES_PER_THREAD = 128

    // ── thread extraction ────────────────────────────────────────────────────

    /**
     * Parses [dumpText], extracts the **main-thread** stack and converts the
     * frames to a list of [AnrFrame] ordered leaf-first
     * (the dump itself is already leaf-first).
     *
     * A frame belongs to `main` when it appeared after a thread header whose
     * first captured group equals `"main"`.
     *
     * @return An empty list when the dump is blank, malformed or contains no
     *   `"main"` thread block.
     */
    private fun mainThreadFramesLeafFirst(dumpText: String): List<AnrFrame> {
        // Frames from every thread block named exactly "main" are appended in dump order, so a
        // second "main" header adds its frames after the first.
        val frames = mutableListOf<AnrFrame>()
        var inMainThread = false

        // Lines that are neither headers nor frames, such as lock notes or blank lines, are
        // skipped without ending the current thread block.
        for (line in dumpText.lines()) {
            val headerMatch = threadHeaderRegex.matchEntire(line)
            if (headerMatch != null) {
                // Detect the exact "main" thread (groups[1] is always non-null when the regex matches).
                inMainThread = headerMatch.groupValues[1] == "main"
                continue
            }

            if (!inMainThread) continue

            // A frame line that fails to match, for example one with nested parentheses, is
            // silently dropped.
            val frameMatch = frameRegex.matchEntire(line) ?: continue
            val cls = frameMatch.groupValues[1]
            val mth = frameMatch.groupValues[2]
            val paren = frameMatch.groupValues[3]
            val (file, lineNum) = parseParen(paren)
            frames += AnrFrame(cls = cls, mth = mth, file = file, line = lineNum)
        }

        return frames // already leaf-first (dump order)
    }

    // ── frame helpers ────────────────────────────────────────────────────────

    /**
     * Splits the raw content inside the frame parentheses into `(file, line)`.
     *
     * - `native method` / `unknown source` (case-insensitive) → `(null, null)`
     * - `file:line` → parsed halves (line is `null` when negative or out of range)
     * - anything else → `(trimmedContent, null)`
     */
    private fun parseParen(paren: String): Pair<String?, Int?> {
        // The regex anchors on the last colon, so "Foo.kt:42" gives file "Foo.kt" and line 42,
        // while a negative value like "Foo.kt:-2" keeps the file and drops the line.
        val m = fileLineRegex.matchEntire(paren)
        return if (m != null) {
            val file = m.groupValues[1]
            // Digits too large for an Int become null here instead of throwing.
            val lineNum = m.groupValues[2].toIntOrNull()
                ?.takeIf { it >= 0 }
            file to lineNum
        } else {
            val trimmed = paren.trim()
            // Empty parentheses and the no-file markers are compared lowercased, so "Native
            // Method" also maps to no file.
            val file = if (trimmed.isEmpty() || trimmed.lowercase() in NO_FILE_PARENS) {
                null
            } else {
                trimmed
            }
            file to null
        }
    }

    private fun AnrFrame.isFramework(): Boolean =
        FramePrefixes.isFrameworkFrame(cls)

    // ── attribution ──────────────────────────────────────────────────────────

    private fun attribute(dumpText: String?, description: String?): AnrProcessedRecord? {
        if (dumpText.isNullOrBlank()) return null
        val frames = mainThreadFramesLeafFirst(dumpText)

        // Find the leaf-most non-framework frame (the faulting frame)
        val leafFaulting = frames.firstOrNull { !it.isFramework() } ?: return null

        // The leaf-most app frame decides the tier: a Fenteno leaf gives FaultingFrame,
        // otherwise a Fenteno frame deeper in the stack gives InStack.
        val isFaulting = leafFaulting.cls.startsWith("io.fenteno.")
        val anyAttributed = frames.any { it.cls.startsWith("io.fenteno.") }

        // Neither tier applies, so the ANR is not attributed to the SDK.
        if (!isFaulting && !anyAttributed) return null

        val attribution = when {
            isFaulting -> AnrAttribution.FaultingFrame
            else -> AnrAttribution.InStack
        }
        val faultingFrame = when {
            isFaulting -> "${leafFaulting.cls}#${leafFaulting.mth}"
            else -> null
        }

        // With 130 frames, the first 128 are kept and truncated is true; with exactly 128 it stays
        // false.
        val truncated = frames.size > MAX_FRAMES_PER_THREAD
        val sliced = frames.take(MAX_FRAMES_PER_THREAD)
        // Keep at least one Fenteno frame when truncation cut them all off.
        val firstAttributed = frames.firstOrNull { it.cls.startsWith("io.fenteno.") }
        // If the only Fenteno frame sits beyond the cap, it is appended as a 129th entry so the
        // payload still shows why it was attributed.
        val cleaned = if (firstAttributed != null && sliced.none { it.cls.startsWith("io.fenteno.") }) {
            sliced + firstAttributed
        } else {
            sliced
        }

        val framesJson = cleaned.map { frame ->
            buildJsonObject {
                put("cls", frame.cls)
                put("mth", frame.mth)
                // Absent file and line keys are omitted instead of written as null.
                frame.file?.let { put("file", it) }
                frame.line?.let { put("ln", it) }
            }
        }

        // Only attributed main-thread stacks reach this point, so attributed is always true.
        val threadJson = buildJsonObject {
            put("attributed", true)
            put("frames", buildJsonArray { framesJson.forEach { add(it) } })
            put("truncated", truncated)
        }

        val envelope = buildJsonObject {
            put("v", "ply.callstack.v1")
            put("threads", buildJsonArray { add(threadJson) })
        }

        // A null description becomes an empty string so the result field is never null.
        return AnrProcessedRecord(
            attribution = attribution,
            faultingFrame = faultingFrame,
            description = description ?: "",
            stacktraceJson = envelope.toString()
        )
    }

    // ── public entry point ───────────────────────────────────────────────────

    /**
     * Runs the full pipeline on the raw ANR thread-dump text.
     *
     * This method is **defensive**: any throwable is caught and `null` is returned
     * so a bad stack can never crash the host or propagate an error.
     *
     * @param dumpText The raw thread-dump string, or `null`.
     * @param description The ANR exit-record description (passed through to the result).
     * @return An [AnrProcessedRecord] on success, or `null` when there is no
     *   attributable main-thread content or on any processing error.
     */
    fun process(dumpText: String?, description: String?): AnrProcessedRecord? =
        @Suppress("TooGenericExceptionCaught")
        runCatching { attribute(dumpText, description) }.getOrNull()
}
