/*
 * Builds a link screen for TV in code: newIntent packs the url and title as extras, and onCreate
 * reads them back, then lays out the title, the url and an OK button in a centred column and gives
 * the button focus.
 */
package io.fenteno.views

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import io.fenteno.ext.PLYLogger

/**
 * On a TV, where no browser opens links, shows the title and the url of a link so that the user
 * can open it on another device. The button takes the focus so that the remote closes the screen.
 */
public class PLYTVLinkActivity : AppCompatActivity() {

    public companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        /**
         * The extra keys are private, so this is how callers set the url and title that this
         * screen reads.
         */
        public fun newIntent(context: Context, url: String, title: String): Intent =
            Intent(context, PLYTVLinkActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_TITLE, title)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val url = intent.getStringExtra(EXTRA_URL)
        // A missing or blank url finishes the activity before any content is set.
        if (url.isNullOrBlank()) {
            PLYLogger.e("PLYTVLinkActivity started without a url")
            finish()
            return
        }

        // 48 dp in pixels for this display, e.g. 144 at density 3; the url text gets half of it
        // above and below.
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, resources.displayMetrics).toInt()
        val close = Button(this).apply {
            setText(android.R.string.ok)
            setOnClickListener { finish() }
        }
        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(padding, padding, padding, padding)
                addView(TextView(this@PLYTVLinkActivity).apply {
                    // A missing title shows as empty text.
                    text = intent.getStringExtra(EXTRA_TITLE).orEmpty()
                    gravity = Gravity.CENTER
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
                })
                addView(TextView(this@PLYTVLinkActivity).apply {
                    text = url
                    gravity = Gravity.CENTER
                    setTextIsSelectable(true)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                    setPadding(0, padding / 2, 0, padding / 2)
                })
                addView(close)
            }
        )
        // Focus is requested after setContentView, once the button is in the window's layout.
        close.requestFocus()
    }
}
