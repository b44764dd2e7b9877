package io.fenteno.common

enum class MarkdownType(val regex: String, val tagLength: Int) {

    /**
     * :: WARNING ::
     * We use a negative lookbehind (?<!\\) 
     * to ensure the marker is not preceded by a backslash (escaped)
     */

    LINK(
        regex = """(?<!\\)((?:\\\\)*)\[([^\]]*)\]\(([^)]*)\)""",
        tagLength = 0
    ),
    /**
     * Non-greedy, so "**a** and **b**" gives two bold runs rather than one.
     */
    BOLD(
        regex = """(?<!\\)\*\*(.*?)\*\*""",
        tagLength = 2
    ),
    /**
     * The outer (?!\*) lookaheads keep "**" out of italic matches, and \* inside the body does not
     * close it.
     */
    ITALIC(
        regex = """(?<!\\)\*(?!\*)((?:\\\*|[^*])*)\*(?!\*)""",
        tagLength = 1
    ),
    STRIKETHROUGH(
        regex = """(?<!\\)~~(.*?)~~""",
        tagLength = 2
    )
}
