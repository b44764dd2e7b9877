package io.fenteno.common

/**
 * Renders the `{{ namespace.key | filter: "arg" }}` output tags of a Liquid template against a
 * context of namespaces (for example `user`) holding values by key. Text outside tags is kept.
 *
 * A missing value renders as an empty string, as in Liquid. Filters: `default`, `upcase`,
 * `downcase`, `capitalize`, `append`, `prepend`; an unknown filter leaves the value unchanged.
 */
internal object LiquidParser {

    /**
     * Non-greedy and spanning newlines: each tag ends at the first `}}`.
     */
    private val TAG_REGEX = Regex("\\{\\{([\\s\\S]*?)\\}\\}")

    fun render(template: String, context: Map<String, Map<String, Any?>>): String =
        TAG_REGEX.replace(template) { match -> renderTag(match.groupValues[1], context) }

    private fun renderTag(inner: String, context: Map<String, Map<String, Any?>>): String {
        // Quoted arguments may hold `|`, as in `append: "a|b"`.
        val parts = splitUnquoted(inner, '|')
        val path = parts.first().trim()
        val namespace = path.substringBefore('.')
        // A path without a dot reads the key "" of its namespace.
        val key = path.substringAfter('.', "")
        var value: String? = context[namespace]?.get(key)?.let { format(it) }
        // Example: with no `user.name`, `user.name | default: "Guest" | upcase` gives "GUEST".
        // Only default turns a missing value into text; the other filters keep it missing.
        parts.drop(1).forEach { filter ->
            val name = filter.substringBefore(':').trim()
            val argument = filter.substringAfter(':', "").trim().let(::unquote)
            value = when (name) {
                // Liquid's default also replaces an empty string.
                "default" -> value?.takeIf { it.isNotEmpty() } ?: argument
                "upcase" -> value?.uppercase()
                "downcase" -> value?.lowercase()
                "capitalize" -> value?.replaceFirstChar { it.uppercaseChar() }
                "append" -> value?.plus(argument)
                "prepend" -> value?.let { argument + it }
                else -> value
            }
        }
        return value.orEmpty()
    }

    /**
     * Lists and arrays are joined without a separator and drop nulls: ["a", null, "b"] gives "ab".
     */
    private fun format(value: Any): String = when (value) {
        is Iterable<*> -> value.filterNotNull().joinToString("") { format(it) }
        is Array<*> -> value.filterNotNull().joinToString("") { format(it) }
        else -> value.toString()
    }

    private fun unquote(text: String): String =
        if (text.length >= 2 && (text.first() == '"' || text.first() == '\'') && text.last() == text.first()) {
            text.substring(1, text.length - 1)
        } else text

    /** Splits on [separator] outside single or double quotes. */
    private fun splitUnquoted(text: String, separator: Char): List<String> {
        val parts = mutableListOf<String>()
        var quote: Char? = null
        var start = 0
        text.forEachIndexed { i, c ->
            when {
                // Inside quotes only the closing quote of the same kind counts, so the other kind
                // and the separator are plain text.
                quote != null -> if (c == quote) quote = null
                c == '"' || c == '\'' -> quote = c
                c == separator -> {
                    parts.add(text.substring(start, i))
                    start = i + 1
                }
            }
        }
        parts.add(text.substring(start))
        return parts
    }
}
