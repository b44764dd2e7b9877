/*
 * Turns inline Markdown in a SpannableStringBuilder into Android spans in place. parse runs one
 * applyMarkdownSpan pass per MarkdownType in enum order: links, then bold, italic and
 * strikethrough. Each pass attaches spans and then deletes its marker characters, so later passes
 * see text already stripped of earlier markers. Escape backslashes are removed only after every
 * pass, so the patterns' lookbehinds can still see them.
 */
package io.fenteno.common

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.widget.TextView
import java.util.regex.Pattern

object MarkdownHelper {
    fun parse(spannable: SpannableStringBuilder, view: TextView) {
        MarkdownType.entries.forEach { markdownType ->
            applyMarkdownSpan(
                spannable = spannable,
                markdownType = markdownType,
                view = view
            )
        }
        removeEscapeCharacters(spannable)
    }

    /**
     * Matches are found on text that is not yet changed, and all deletions wait until the loop
     * ends so matcher offsets stay valid. Spans already set shift with the text when
     * SpannableStringBuilder deletes.
     */
    internal fun applyMarkdownSpan(
        spannable: SpannableStringBuilder,
        markdownType: MarkdownType,
        view: TextView
    ) {
        val pattern = Pattern.compile(markdownType.regex)
        val matcher = pattern.matcher(spannable)
        val replacements = mutableListOf<Pair<Int, Int>>()

        while (matcher.find()) {
            if (markdownType == MarkdownType.LINK) {
                // Group 2 is the link text and group 3 the URL. The three ranges queued below drop
                // the '[', the ']' and the whole '(url)', so '[Go](u)' ends as 'Go' carrying the
                // link.
                val contentStart = matcher.start(2)
                val contentEnd = matcher.end(2)
                val contentText = matcher.group(2) // e.g. "Visit our website"
                val url = matcher.group(3)         // e.g. "https://example.com"

                // Without a LinkMovementMethod, the TextView does not pass taps to the
                // ClickableSpan.
                view.movementMethod = LinkMovementMethod.getInstance()

                spannable.setLinkSpan(
                    text = contentText,
                    url = url,
                    start = contentStart,
                    end = contentEnd
                )

                // Mark characters to delete: Markdown syntax
                replacements.add(contentStart - 1 to contentStart)
                replacements.add(contentEnd to contentEnd + 1)
                replacements.add(matcher.start(3) - 1 to matcher.end(3) + 1)
            } else {
                val contentStart = matcher.start(1)
                val contentEnd = matcher.end(1)
                val markdownContent = matcher.group(1).orEmpty()

                // Skip formatting if content is empty or whitespace
                if (markdownContent.isBlank()) {
                    // A blank match such as '** **' is deleted whole, with no span.
                    replacements.add(matcher.start() to matcher.end())
                    continue
                }

                // Trims tagLength characters from each end. For '**hi**' at 0..6 this queues 0..2
                // and 4..6; after reverse deletion the bold span on 2..4 sits on 0..2 over 'hi'.
                replacements.add(matcher.start() to matcher.start() + markdownType.tagLength)
                replacements.add(matcher.end() - markdownType.tagLength to matcher.end())

                when (markdownType) {
                    MarkdownType.BOLD -> spannable.setSpan(
                        StyleSpan(Typeface.BOLD),
                        contentStart,
                        contentEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    MarkdownType.ITALIC -> spannable.setSpan(
                        StyleSpan(Typeface.ITALIC),
                        contentStart,
                        contentEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    MarkdownType.STRIKETHROUGH -> spannable.setSpan(
                        StrikethroughSpan(),
                        contentStart,
                        contentEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    else -> {}
                }
            }
        }
        // Delete syntax in reverse to maintain position integrity
        replacements.reversed().forEach { (start, end) ->
            spannable.delete(start, end)
        }
    }

    /**
     * After deleting a backslash, the loop steps past the character that moved into its place, so
     * that character is never read as an escape. Backslash, backslash, star becomes backslash,
     * star.
     */
    internal fun removeEscapeCharacters(spannable: SpannableStringBuilder) {
        // iterate on pair of characters
        var i = 0
        while (i + 1 < spannable.length) {
            val startChar = spannable[i]
            val endChar = spannable[i + 1]
            if (startChar == '\\' && endChar.isAsciiPunctuation()) {
                spannable.delete(i, i + 1)
            }
            i++
        }
    }
}

/**
 * Covers the four ASCII ranges between '!' and '~' that leave out digits and letters; the
 * backslash is included.
 */
internal fun Char.isAsciiPunctuation(): Boolean {
    return (this in '!' .. '/') ||
            (this in ':' .. '@') ||
            (this in '[' .. '`') ||
            (this in '{' .. '~')
}

internal fun Spannable.setLinkSpan(
    text: String?,
    url: String?,
    start: Int,
    end: Int
) {
    // Null text or URL leaves the range without link or underline.
    if (text == null || url == null) return
    setSpan(
        MarkdownLinkSpan(url),
        start,
        end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )

    setSpan(
        UnderlineSpan(),
        start,
        end,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
}
