/*
 * Clickable span for Markdown links. A tap launches a navigate Action for the stored URL on
 * fentenoScope, and drawing makes the link and background colors fully transparent.
 */
package io.fenteno.common

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import io.fenteno.ext.ActionType
import io.fenteno.internal.presentation.models.Action
import kotlinx.coroutines.launch

internal class MarkdownLinkSpan(val url: String) : ClickableSpan() {
    override fun onClick(widget: View) {
        // Runs the navigate action on fentenoScope instead of inside the click callback.
        fentenoScope.launch {
           Action(
               type = ActionType.navigate,
               url = url
           ).start()
        }
    }

    /**
     * super is not called, so no default link styling is applied here.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.linkColor = Color.parseColor("#00FFFFFF")
        ds.bgColor = Color.parseColor("#00FFFFFF")
    }
}
