package io.fenteno.common

import io.fenteno.ext.PLYLogger
import java.util.concurrent.CancellationException

/**
 * Renders `{{ user.xxx }}` tokens in text against a Liquid context of user attributes.
 *
 * Each namespaced `{{ … }}` token, filters included, is rendered whole through [LiquidParser].
 *
 * Tokens whose first segment is not in [LIQUID_NAMESPACES] are passed through unchanged.
 *
 * Fast-paths the common case (no `{{` substring) without allocating.
 */
object PersonalizedTokenHelper {

    /**
     * Only tokens of the form {{ user.something }} are rendered here; any other namespace passes
     * through as written.
     */
    private val LIQUID_NAMESPACES = setOf("user")

    // Matches a complete mustache block, including any `|` filter pipe and quoted literals containing `|`.
    private val TAG_REGEX = Regex("\\{\\{[\\s\\S]*?\\}\\}")

    /** Strip at the first un-quoted `|` so the namespace check sees just the variable path. */
    private fun baseTokenBeforePipe(inner: String): String {
        // escape consumes the next character, so \" inside a quoted literal does not toggle
        // inDouble.
        var escape = false
        var inDouble = false
        for (i in inner.indices) {
            val c = inner[i]
            when {
                escape -> escape = false
                c == '\\' -> escape = true
                c == '"' -> inDouble = !inDouble
                c == '|' && !inDouble -> return inner.substring(0, i)
            }
        }
        return inner
    }

    private fun isLiquidNamespaced(inner: String): Boolean {
        val path = baseTokenBeforePipe(inner).trim()
        val firstSegment = path.substringBefore('.').trim()
        // A bare "user" with nothing after the dot does not count as namespaced.
        val hasSourceSegment = path.substringAfter('.', "").trim().isNotEmpty()
        return firstSegment in LIQUID_NAMESPACES && hasSourceSegment
    }

    fun parse(
        text: String,
        userAttributesContext: Map<String, Map<String, Any?>>,
    ): String {
        // Returns the same instance, with no allocation, when no token can be present.
        if (!text.contains("{{")) return text
        return try {
            val resultBuilder = StringBuilder(text.length)
            var lastEnd = 0
            TAG_REGEX.findAll(text).forEach { match ->
                if (match.range.first > lastEnd) {
                    resultBuilder.append(text, lastEnd, match.range.first)
                }
                // Removes the two-character braces on each side, then trims, so "{{ user.name }}"
                // becomes "user.name".
                val inner = match.value.substring(2, match.value.length - 2).trim()
                if (isLiquidNamespaced(inner)) {
                    // The inner text is wrapped again without spaces; filters are kept for
                    // LiquidParser.
                    val preprocessed = LiquidParser.render("{{$inner}}", userAttributesContext)
                    resultBuilder.append(preprocessed)
                } else {
                    resultBuilder.append(match.value)
                }
                // range.last is inclusive, so the next copy starts one past it.
                lastEnd = match.range.last + 1
            }
            if (lastEnd < text.length) {
                resultBuilder.append(text, lastEnd, text.length)
            }
            resultBuilder.toString()
        } catch (t: Throwable) {
            // Cancellation is rethrown so coroutine cancellation still propagates. Any other
            // failure returns the original text.
            if (t is CancellationException) throw t
            PLYLogger.e("PersonalizedTokenHelper failed", t)
            text
        }
    }
}
