/*
 * Renders a label into a text view in two steps. setup first styles the view and draws the raw
 * text right away. Then a main-thread coroutine resolves plan tags through PlanTagHelper and
 * redraws, repeating every second while the component has a countdown. Each render recomputes the
 * countdown values from the current time, colours the highlights and runs markdown when enabled,
 * then sets the text. The job is kept so that onDestroy can stop the refresh loop.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import io.fenteno.common.CountdownHelper
import io.fenteno.common.MarkdownHelper
import io.fenteno.common.PlanTagHelper
import io.fenteno.common.containsCountdownTag
import io.fenteno.common.fentenoScope
import io.fenteno.internal.presentation.models.Label
import io.fenteno.views.toColorOrNull
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Shows a label's text in its colour, font and alignment, its tags resolved. Countdown tags are replaced by the time
 * left until the label's countdown end (refreshed every second), highlights take their own colour,
 * and markdown is applied when the presentation enables it.
 */
internal class LabelView(
    override val context: Context,
    override val component: Label,
) : FentenoView<Label>(context, component) {

    override val componentView = AppCompatTextView(context)

    private var countdownJob: Job? = null

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        val style = component.style()
        componentView.setTextColor(style.color().toColorOrNull() ?: Color.BLACK)
        style.font?.size?.let { componentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, it) }
        componentView.typeface = typefaceOf(style.font?.name, style.font?.weight)
        // The alignment sets only the horizontal gravity; the text is always centred vertically.
        // "right" and "trailing" both map to END.
        componentView.gravity = when (style.alignment) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "right", "trailing" -> Gravity.END
            else -> Gravity.START
        } or Gravity.CENTER_VERTICAL
        var flags = componentView.paintFlags
        // Any non-null strike or underline value turns that decoration on.
        if (style.strike != null) flags = flags or Paint.STRIKE_THRU_TEXT_FLAG
        if (style.underline != null) flags = flags or Paint.UNDERLINE_TEXT_FLAG
        componentView.paintFlags = flags

        // Shows the unparsed text at once, so the label is not blank until the coroutine first
        // runs.
        render(component.text.orEmpty())
        countdownJob = fentenoScope.launch(Dispatchers.Main) {
            // Plan tags are resolved once; on later renders only the countdown values change.
            val text = PlanTagHelper.parse(component.text.orEmpty())
            render(text)
            // isActive ends the loop after onDestroy cancels the job. A label without a countdown
            // is rendered once, and then the job finishes.
            while (component.hasCountdown() && isActive) {
                delay(1000)
                render(text)
            }
        }
    }

    private fun render(source: String) {
        val text = replaceCountdownTags(source, component.countdownDate)
        val spannable = SpannableStringBuilder(text)
        component.highlights?.forEach { highlight ->
            val part = highlight.text ?: return@forEach
            val color = highlight.color().toColorOrNull() ?: return@forEach
            // Every occurrence of each highlight text is coloured. Each search starts after the
            // end of the previous match, so matches never overlap. For example, in "ab ab" the
            // part "ab" gets spans 0-2 and 3-5. An empty part is skipped, because the search would
            // otherwise never advance. Matching runs on the text after countdown replacement.
            var start = text.indexOf(part)
            while (part.isNotEmpty() && start >= 0) {
                spannable.setSpan(ForegroundColorSpan(color), start, start + part.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                start = text.indexOf(part, start + part.length)
            }
        }
        // Markdown runs only when properties is set and its presentation enables it, and it runs
        // after the highlight spans have been added.
        if (properties?.presentation?.isMarkdownEnabled == true) {
            MarkdownHelper.parse(spannable, componentView)
        }
        componentView.text = spannable
    }

    override fun onDestroy() {
        countdownJob?.cancel()
        countdownJob = null
    }

    companion object {
        /**
         * Replaces each countdown tag by the remaining days, hours (0-23), minutes or seconds
         * (0-59) until [end], two digits wide; a past or absent end shows zeros.
         */
        fun replaceCountdownTags(text: String, end: Date?, now: Long = System.currentTimeMillis()): String {
            if (!text.containsCountdownTag()) return text
            // left is clamped at 0, so a past end shows zeros. A null end gives now minus now,
            // which is 0.
            val left = ((end?.time ?: now) - now).coerceAtLeast(0)
            return CountdownHelper.CountdownTag.entries.fold(text) { result, tag ->
                val value = when (tag) {
                    // Example: 90061000 ms left gives days 1, hours 25 % 24 = 1, minutes 1501 % 60
                    // = 1 and seconds 90061 % 60 = 1, so every tag shows "01". Days are not
                    // wrapped.
                    CountdownHelper.CountdownTag.COUNTDOWN_DAYS -> TimeUnit.MILLISECONDS.toDays(left)
                    CountdownHelper.CountdownTag.COUNTDOWN_HOURS -> TimeUnit.MILLISECONDS.toHours(left) % 24
                    CountdownHelper.CountdownTag.COUNTDOWN_MINUTES -> TimeUnit.MILLISECONDS.toMinutes(left) % 60
                    CountdownHelper.CountdownTag.COUNTDOWN_SECONDS -> TimeUnit.MILLISECONDS.toSeconds(left) % 60
                }
                // %02d sets a minimum width: 5 becomes "05", while 123 days stays "123".
                result.replace(tag.value, "%02d".format(value))
            }
        }

        private fun typefaceOf(name: String?, weight: String?): Typeface {
            // Weight words map to numeric weights, numeric strings are used as given, and anything
            // else becomes 400.
            val base = name?.let { Typeface.create(it, Typeface.NORMAL) } ?: Typeface.DEFAULT
            val numericWeight = when (weight?.lowercase()) {
                "thin" -> 100
                "light" -> 300
                "medium" -> 500
                "semibold" -> 600
                "bold" -> 700
                "heavy", "black" -> 900
                else -> weight?.toIntOrNull() ?: 400
            }
            // Creating from base with an explicit weight keeps the family of base and never sets
            // italic.
            return Typeface.create(base, numericWeight, false)
        }
    }
}
