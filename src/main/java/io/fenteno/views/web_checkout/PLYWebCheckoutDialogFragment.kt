/*
 * Asks the user to finish a checkout in a dialog that cannot be closed by touch or cancel, with
 * continue and cancel buttons. The continue button starts hidden and transparent, and a coroutine
 * tied to the view's lifecycle reveals it after 5 seconds with a 300 ms fade. Taps call whatever
 * callbacks were set through setOnContinue and setOnCancel. onPurchaseTransmitting later hides
 * both buttons and switches the texts to a transmitting message, and setWidthPercent resizes the
 * window each time the fragment resumes.
 */
package io.fenteno.views.web_checkout

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import io.fenteno.R

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class PLYWebCheckoutDialogFragment : DialogFragment() {

    private var onContinue: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    /**
     * Pending reveal of the continue button, kept so a new view or onDestroyView can cancel it.
     */
    private var revealJob: Job? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.ply_web_checkout_dialog_fragment, container, false)

        val continueButton = view.findViewById<Button>(R.id.web_checkout_continue_button)
        val cancelButton = view.findViewById<Button>(R.id.web_checkout_cancel_button)

        continueButton.alpha = 0f
        continueButton.visibility = View.GONE

        continueButton.setOnClickListener {
            // The callback is read at tap time, so a setter called after the view exists still
            // takes effect; a null callback makes the tap do nothing.
            onContinue?.invoke()
        }

        cancelButton.setOnClickListener {
            onCancel?.invoke()
        }

        // Cancels any earlier reveal so only one runs for the current view.
        this.revealJob?.cancel()
        this.revealJob = this.viewLifecycleOwner.lifecycleScope.launch {
            delay(5000)
            continueButton.visibility = View.VISIBLE
            continueButton.animate().alpha(1f).setDuration(300).start()
        }

        return view
    }

    override fun onDestroyView() {
        this.revealJob?.cancel()
        super.onDestroyView()
    }

    fun onPurchaseTransmitting() {
        // Before onCreateView or after onDestroyView there is no view and the call does nothing.
        val view = this.view ?: return
        view.findViewById<Button>(R.id.web_checkout_continue_button)?.visibility = View.GONE
        view.findViewById<Button>(R.id.web_checkout_cancel_button)?.visibility = View.GONE
        view.findViewById<AppCompatTextView>(R.id.web_checkout_title)?.text =
            getString(R.string.ply_web_checkout_transmitting_payment_title)
        view.findViewById<AppCompatTextView>(R.id.web_checkout_message)?.text =
            getString(R.string.ply_web_checkout_transmitting_payment_body)
    }

    override fun onResume() {
        this.setWidthPercent(90)
        super.onResume()
    }

    fun setOnContinue(onContinue: (() -> Unit)?) {
        this.onContinue = onContinue
    }

    fun setOnCancel(onCancel: (() -> Unit)?) {
        this.onCancel = onCancel
    }

    companion object
}

/**
 * Width comes from the whole display, not the activity window: 90 on a 1080 px display gives 0.9 ×
 * 1080 = 972 px, and the height wraps the content. Does nothing while the dialog or its window is
 * null.
 */
fun DialogFragment.setWidthPercent(percentage: Int) {
    val percent = percentage.toFloat() / 100
    val dm = Resources.getSystem().displayMetrics
    val rect = Rect(0, 0, dm.widthPixels, dm.heightPixels)
    val percentWidth = rect.width() * percent
    dialog?.window?.setLayout(percentWidth.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
}
