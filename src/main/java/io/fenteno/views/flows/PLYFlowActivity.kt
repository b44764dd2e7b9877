/*
 * Shows a flow full screen: newIntent packs the loaded presentation, its request when present and
 * an optional transition as extras, and onCreate reads them back, lays the window out edge to edge
 * and puts a PLYFlowParentFragment into the flow container. The fragment is built from the
 * presentation when there is one, else from the request. When both are missing, the activity
 * finishes at once with RESULT_CANCELED.
 */
package io.fenteno.views.flows

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.flows.fragments.PLYFlowParentFragment
import io.fenteno.views.presentation.models.PLYTransition

public class PLYFlowActivity : AppCompatActivity() {

    public companion object {
        public fun newIntent(
            context: Context,
            presentation: PLYPresentationBase.Loaded,
            transition: PLYTransition?
        ): Intent {
            return Intent(context, PLYFlowActivity::class.java).apply {
                putExtra("presentation", presentation)
                presentation.request?.let { putExtra("request", it) }
                transition?.let { putExtra("transition", it) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content is drawn behind the system bars, and FLAG_LAYOUT_NO_LIMITS lets the window
        // extend past the screen edges.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        setContentView(io.fenteno.R.layout.ply_flow_activity)

        // newIntent puts the presentation's own request next to it, so the request is there to
        // fetch the step again if the presentation is missing.
        val presentation = intent.getParcelableExtra<PLYPresentationBase.Loaded>("presentation")
        val request = intent.getParcelableExtra<PLYPresentationRequest>("request")
        val transitionOptions = intent.getParcelableExtra<PLYTransition>("transition")

        // Either extra alone is enough to build the fragment, so the activity ends only when both
        // are absent.
        if (presentation == null && request == null) {
            PLYLogger.e("Neither presentation nor request provided")
            setResult(RESULT_CANCELED)
            finish()
            return
        }

        // Only on a fresh create; after recreation the fragment manager restores the earlier
        // fragment, and a second replace would start the flow over.
        if (savedInstanceState == null) {
            val fragment = if (presentation != null) {
                PLYFlowParentFragment.newInstance(presentation, transitionOptions)
            } else {
                // The early return above means request is non-null whenever presentation is null.
                PLYFlowParentFragment.newInstance(request!!, transitionOptions)
            }
            supportFragmentManager.beginTransaction()
                .replace(io.fenteno.R.id.flow_fragment_container, fragment)
                .commit()
        }
    }
}
