package io.fenteno.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import io.fenteno.ext.PLYLogger

/**
 * Shows the url of a navigate action in a WebView, under a toolbar holding its title. The
 * navigation button and back both close the screen.
 */
public class PLYWebViewActivity : AppCompatActivity() {

    public companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TITLE = "title"

        public fun newIntent(context: Context, url: String, title: String?): Intent =
            Intent(context, PLYWebViewActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                // The title may be null; the toolbar then shows an empty title.
                putExtra(EXTRA_TITLE, title)
            }
    }

    /**
     * The WebView is kept so that its state can be saved and the view destroyed with the activity.
     */
    private var webView: WebView? = null

    /**
     * JavaScript is enabled below, which this lint check flags.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val url = intent.getStringExtra(EXTRA_URL)
        // There is nothing to show without a url.
        if (url.isNullOrBlank()) {
            PLYLogger.e("PLYWebViewActivity started without a url")
            finish()
            return
        }

        val toolbar = Toolbar(this).apply {
            title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener { finish() }
        }
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Links followed from the page stay in this view.
            webViewClient = WebViewClient()
        }
        webView = web

        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // The layout is padded for the system bars, so the toolbar is not drawn under the
                // status bar.
                fitsSystemWindows = true
                addView(toolbar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                // A height of 0 with weight 1 makes the WebView fill whatever height the toolbar
                // leaves.
                addView(web, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            }
        )
        // After a recreation the page history is restored; otherwise the url is loaded.
        if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
            // restoreState returns null when the bundle holds no WebView state, and the url is
            // then loaded fresh.
            web.loadUrl(url)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The page history goes into the same bundle that restoreState reads after a recreation.
        webView?.saveState(outState)
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy, and the field is cleared so a later
        // save finds no view.
        webView?.destroy()
        webView = null
        super.onDestroy()
    }
}
