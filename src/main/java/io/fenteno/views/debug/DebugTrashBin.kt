package io.fenteno.views.debug

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.toColorInt
import io.fenteno.R
import kotlin.math.hypot

/**
 * Drop target shown at the bottom centre during a button drag; a drop inside it removes the
 * button.
 */
internal class DebugTrashBin(context: Context) : AppCompatImageView(context) {

    private val sizePx = 40.dp
    private val bottomMarginPx = 30.dp

    // Bright Red for "Active/Danger" state
    private val activeShadowColor = "#d10f0f".toColorInt()

    // Shadow hue for the inactive state
    private val inactiveShadowColor = Color.BLACK

    init {
        setupUI()
    }

    private val Int.dp: Int get() = (this * context.resources.displayMetrics.density).toInt()

    private fun setupUI() {
        layoutParams = FrameLayout.LayoutParams(sizePx, sizePx).apply {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            bottomMargin = bottomMarginPx
        }
        // Starts GONE and collapsed to zero scale so show() can grow it in.
        visibility = GONE
        alpha = 0f
        scaleX = 0f
        scaleY = 0f

        setImageResource(R.drawable.ply_ic_trash)
        scaleType = ScaleType.FIT_CENTER
        setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN)

        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The shadow oval is inset 15% so it follows the round icon, not the square
                // bounds.
                val inset = (view.width * 0.15f).toInt()
                outline.setOval(inset, inset, view.width - inset, view.height - inset)
            }
        }
        // The outline is for the shadow only; the icon is not clipped.
        clipToOutline = false
        updateVisuals(false)
    }

    private fun updateVisuals(isActive: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Colors only define the hue (Red for active, Black for inactive).
            // Opacity is handled by the SDK's default alpha for spot/ambient shadows.
            val color = if (isActive) activeShadowColor else inactiveShadowColor
            outlineSpotShadowColor = color
            outlineAmbientShadowColor = color

            // Still using real elevation for physical lifting
            elevation = if (isActive) 30f else 15f
        } else {
            // Fallback for API < 28 using elevation only
            elevation = if (isActive) 30f else 15f
        }
        invalidateOutline()
    }

    fun show() {
        // Every ACTION_DOWN calls show(); the guard stops a repeat of the pop-in animation while
        // fully shown. A hide still fading out is replaced by this animation, which drops its end
        // action, so the bin is not set GONE during the new drag.
        if (visibility == VISIBLE && alpha == 1f) return
        visibility = VISIBLE
        // The tag holds active or inactive state, so activate and deactivate only act on real
        // changes.
        tag = "inactive"
        updateVisuals(false)
        animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setDuration(300)
            .setInterpolator(OvershootInterpolator()).start()
    }

    fun hide() {
        animate().alpha(0f).scaleX(0f).scaleY(0f).translationY(100f).setDuration(200)
            .withEndAction { visibility = GONE }.start()
    }

    /**
     * The parameters are raw touch coordinates, not the button's centre; both use screen space.
     */
    fun checkCollision(fabCenterX: Float, fabCenterY: Float): Boolean {
        val location = IntArray(2)
        getLocationOnScreen(location)
        val binCenterX = location[0] + width / 2f
        val binCenterY = location[1] + height / 2f
        // use width as the threshold for the detection radius
        val threshold = width.toFloat()
        val distance = hypot((fabCenterX - binCenterX).toDouble(), (fabCenterY - binCenterY).toDouble()).toFloat()
        return distance < threshold
    }

    fun activate() {
        if (tag == "active") return
        tag = "active"
        updateVisuals(true)
        animate().scaleX(1.3f).scaleY(1.3f).rotation(-15f).setDuration(200).start()
        // Vibrates once per entry into the active state, because of the tag guard above.
        performHapticFeedback(android.view.HapticFeedbackConstants.CONTEXT_CLICK)
    }

    fun deactivate() {
        if (tag == "inactive") return
        tag = "inactive"
        updateVisuals(false)
        animate().scaleX(1f).scaleY(1f).rotation(0f).setDuration(200).start()
    }
}
