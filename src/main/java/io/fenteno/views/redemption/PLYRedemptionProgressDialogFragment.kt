/*
 * Shows a title and a message in a dialog the user cannot close. newInstance stores both strings
 * in the fragment arguments, onCreateView reads them back into the two text views, and onResume
 * narrows the window to 90% of the display width. Nothing in the fragment dismisses itself.
 */
package io.fenteno.views.redemption

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import io.fenteno.R
import io.fenteno.views.web_checkout.setWidthPercent

/**
 * Blocking in-progress dialog shown during a redemption.
 * Non-cancellable and unable to be dismissed on outside touches.
 */
internal class PLYRedemptionProgressDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turned off before the dialog exists so the fragment's flag agrees with the dialog
        // settings made in onCreateDialog.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.ply_redemption_progress_dialog_fragment, container, false)

        val args = this.arguments
        val titleView = view.findViewById<TextView>(R.id.redemption_progress_title)
        // A missing arguments bundle or key leaves the text empty instead of failing.
        titleView.text = args?.getString(ARG_TITLE) ?: ""

        val messageView = view.findViewById<TextView>(R.id.redemption_progress_message)
        messageView.text = args?.getString(ARG_MESSAGE) ?: ""

        return view
    }

    override fun onResume() {
        // On a 1080 px wide display the window becomes 972 px wide, replacing the full width set
        // in onCreateDialog.
        setWidthPercent(90)
        super.onResume()
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        /**
         * The texts go into arguments rather than fields, so they are still there when the
         * fragment is recreated from saved state.
         */
        fun newInstance(title: String, message: String): PLYRedemptionProgressDialogFragment {
            val fragment = PLYRedemptionProgressDialogFragment()
            val args = Bundle()
            args.putString(ARG_TITLE, title)
            args.putString(ARG_MESSAGE, message)
            fragment.arguments = args
            return fragment
        }
    }
}
