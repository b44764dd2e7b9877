/*
 * Image view that adds nothing to AppCompatImageView and passes all three constructor arguments
 * straight to it.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class PLYImageView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr)
