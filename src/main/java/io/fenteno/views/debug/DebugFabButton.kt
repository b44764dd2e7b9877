/*
 * Implements a floating debug button drawn as a glossy oval with a logo. onTouch moves it with the
 * finger and shows the shared trash bin on press. On release it deletes both views if over the
 * bin, opens a debug sheet if it barely moved, or otherwise snaps to the nearer side edge. The
 * snapped position is saved in private preferences and restored on first layout, clamped to the
 * parent's size. The debug flag lives here; the sheet callback and updateDebugState update it, and
 * each newly opened sheet receives it.
 */
package io.fenteno.views.debug

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.toColorInt
import androidx.fragment.app.FragmentActivity
import io.fenteno.R
import kotlin.math.abs

@SuppressLint("ViewConstructor")
internal class DebugFabButton(
    context: Context,
    val trashBin: DebugTrashBin,
    val dataProvider: () -> DebugData,
    initialDebugMode: Boolean,
    val onDebugModeChanged: (Boolean) -> Unit
) : AppCompatImageView(context), View.OnTouchListener {

    private val sizePx = 60.dp
    private val marginPx = 16.dp
    /**
     * Stored coordinates are parent-relative pixels; a stored -1 default means no position was
     * saved yet.
     */
    private val PREFS_NAME = "fenteno_debug_prefs"
    private val KEY_X = "fab_pos_x"
    private val KEY_Y = "fab_pos_y"

    /**
     * Offset from the finger's raw screen point to the view's position, so the button does not
     * jump to centre under the finger when a drag starts.
     */
    private var dX = 0f
    private var dY = 0f
    /**
     * Position at ACTION_DOWN, compared against the release position to tell a tap from a drag.
     */
    private var startX = 0f
    private var startY = 0f
    /**
     * Makes the shrink and restore animations start once per entry into or exit from the bin, not
     * on every move event.
     */
    private var isHoveringDelete = false
    private var isDebugEnabled = initialDebugMode

    init {
        setupUI()
        setOnTouchListener(this)

        // The view is only positioned once the parent has a size. Otherwise placement waits for
        // the first layout, and the button stays INVISIBLE until then.
        if (isLaidOut && !isLayoutRequested) {
            val pHeight = parentHeight
            val pWidth = parentWidth
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val savedX = prefs.getFloat(KEY_X, -1f)
            val savedY = prefs.getFloat(KEY_Y, -1f)

            if (savedX >= 0 && savedY >= 0) {
                // Example: density 2.0 gives sizePx 120 and marginPx 32; in a 1080 px wide parent,
                // maxX = 1080 - 120 - 32 = 928.
                val maxX = (pWidth - sizePx - marginPx).toFloat()
                val maxY = (pHeight - sizePx - marginPx).toFloat()
                x = savedX.coerceIn(marginPx.toFloat(), maxX)
                y = savedY.coerceIn(marginPx.toFloat(), maxY)
            } else {
                x = (pWidth - sizePx - marginPx).toFloat()
                y = (pHeight - sizePx - marginPx).toFloat()
            }
            visibility = VISIBLE
        } else {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removed first so the saved position is applied only once, and later layouts
                    // do not move the button back.
                    v.removeOnLayoutChangeListener(this)
                    val pHeight = (v.parent as? View)?.height ?: 0
                    val pWidth = (v.parent as? View)?.width ?: 0
                    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    val savedX = prefs.getFloat(KEY_X, -1f)
                    val savedY = prefs.getFloat(KEY_Y, -1f)

                    if (savedX >= 0 && savedY >= 0) {
                        val maxX = (pWidth - sizePx - marginPx).toFloat()
                        val maxY = (pHeight - sizePx - marginPx).toFloat()
                        v.x = savedX.coerceIn(marginPx.toFloat(), maxX)
                        v.y = savedY.coerceIn(marginPx.toFloat(), maxY)
                    } else {
                        v.x = (pWidth - sizePx - marginPx).toFloat()
                        v.y = (pHeight - sizePx - marginPx).toFloat()
                    }
                    v.visibility = VISIBLE
                }
            })
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        val touchX = event.rawX
        val touchY = event.rawY

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // view.x is parent-relative while rawX is screen-based. Moving by the same delta
                // as the finger works as long as the parent does not move during the drag.
                dX = view.x - touchX
                dY = view.y - touchY
                startX = view.x
                startY = view.y

                trashBin.show()
                view.animate().scaleX(0.92f).scaleY(0.92f).setDuration(100).start()
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                view.x = touchX + dX
                view.y = touchY + dY

                // The finger's raw point, not the button's centre, is tested against the bin's
                // on-screen centre.
                if (trashBin.checkCollision(touchX, touchY)) {
                    trashBin.activate()
                    if (!isHoveringDelete) {
                        view.animate().scaleX(0.6f).scaleY(0.6f).alpha(0.5f).setDuration(200).start()
                        isHoveringDelete = true
                    }
                } else {
                    trashBin.deactivate()
                    if (isHoveringDelete) {
                        view.animate().scaleX(0.92f).scaleY(0.92f).alpha(1.0f).setDuration(200).start()
                        isHoveringDelete = false
                    }
                }
                return true
            }

            // CANCEL ends the drag like UP but can never count as a tap, so it always snaps or
            // deletes.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isHoveringDelete) {
                    performDeleteAnimation(view)
                } else {
                    view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                    // Only start and end positions are compared. A drag that returns to within the
                    // touch slop of its start still opens the sheet.
                    if (event.action == MotionEvent.ACTION_UP && isClick(view.x, view.y)) {
                        openBottomSheet()
                    } else {
                        snapToEdge(view)
                    }
                }

                // Reset here so the next press starts from the non-hovering state even after a
                // delete.
                trashBin.hide()
                isHoveringDelete = false
                return true
            }
        }
        // Other actions, such as extra pointers, are not consumed.
        return false
    }

    private fun isClick(cx: Float, cy: Float): Boolean {
        val diffX = abs(cx - startX)
        val diffY = abs(cy - startY)

        // Tolerance scaled to the device's touch-slop.
        val maxDiff = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

        return diffX < maxDiff && diffY < maxDiff
    }

    private fun openBottomSheet() {
        // The sheet needs a support fragment manager, so a tap does nothing when the context is
        // not a FragmentActivity.
        val activity = context as? FragmentActivity ?: return

        val sheet = DebugBottomSheet()
        sheet.setup(
            data = dataProvider.invoke(),
            isEnabled = isDebugEnabled,
            callback = { checked ->
                isDebugEnabled = checked
                onDebugModeChanged(checked)
            }
        )
        sheet.show(activity.supportFragmentManager, "PLYDebugSheet")
    }

    private fun performDeleteAnimation(view: View) {
        // Both views are removed only after the 300 ms fade. A later attach call then finds
        // neither and builds a fresh pair.
        view.animate()
            .scaleX(0f).scaleY(0f).alpha(0f)
            .setDuration(300)
            .withEndAction {
                (view.parent as? ViewGroup)?.removeView(view)
                (trashBin.parent as? ViewGroup)?.removeView(trashBin)
            }
            .start()
        trashBin.animate().scaleX(0f).scaleY(0f).setDuration(300).start()
    }

    private fun setupUI() {
        // NO_GRAVITY leaves placement entirely to x and y, which init and snapToEdge set.
        layoutParams = FrameLayout.LayoutParams(sizePx, sizePx).apply {
            gravity = Gravity.NO_GRAVITY
        }
        visibility = INVISIBLE

        val bodyBg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor("#30F4F4F4".toColorInt())
        }

        val shineBg = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf("#70FFFFFF".toColorInt(), Color.TRANSPARENT)
        ).apply {
            shape = GradientDrawable.OVAL
        }

        val borderBg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.TRANSPARENT)
            setStroke(1.dp, "#60888888".toColorInt())
        }

        // Layers draw in order: body, then shine, then border on top.
        val layers = arrayOf(bodyBg, shineBg, borderBg)
        val layerDrawable = LayerDrawable(layers)

        val iconPadding = (sizePx * 0.15f).toInt()
        val topRecession = (sizePx * 0.05f).toInt()
        val bottomLimit = (sizePx * 0.50f).toInt()
        // Insets apply to layer 1, the shine. With sizePx 120: left and right 18, top 6, bottom
        // 60, so the shine covers an 84 by 54 band in the upper half.
        layerDrawable.setLayerInset(1, iconPadding, topRecession, iconPadding, bottomLimit)

        background = layerDrawable

        setImageResource(R.drawable.ply_logo)
        scaleType = ScaleType.CENTER_INSIDE
        elevation = 20f
        // An oval outline from the background makes the elevation shadow round.
        outlineProvider = ViewOutlineProvider.BACKGROUND
    }

    private fun snapToEdge(view: View) {
        val pWidth = parentWidth
        val rightLimit = (pWidth - view.width - marginPx).toFloat()
        val leftLimit = marginPx.toFloat()
        // The side is chosen by comparing centres. Example: width 120 at x 300 gives centre 360,
        // which is below 540 in a 1080 parent, so the button goes to the left limit of 32.
        val targetX = if (view.x + view.width / 2 < pWidth / 2) leftLimit else rightLimit

        var targetY = view.y
        val pHeight = parentHeight
        if (targetY < marginPx) targetY = marginPx.toFloat()
        // The bottom clamp runs last, so it wins when the parent is shorter than the button plus
        // both margins.
        if (targetY > pHeight - view.height - marginPx) targetY = (pHeight - view.height - marginPx).toFloat()

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The target is saved before the animation runs, so the stored value is the final resting
        // point.
        prefs.edit().putFloat(KEY_X, targetX).putFloat(KEY_Y, targetY).apply()

        view.animate().x(targetX).y(targetY).setDuration(300).setInterpolator(DecelerateInterpolator()).start()
    }

    /**
     * Both read 0 when there is no View parent, which makes the limits above negative.
     */
    private val parentWidth: Int get() = (parent as? View)?.width ?: 0
    private val parentHeight: Int get() = (parent as? View)?.height ?: 0
    /**
     * Truncates toward zero. Example: 60 at density 2.625 is 157.5, stored as 157.
     */
    private val Int.dp: Int get() = (this * context.resources.displayMetrics.density).toInt()

    // Lets the attaching helper sync the debug mode flag
    fun updateDebugState(isEnabled: Boolean) {
        // onDebugModeChanged is not called here; the new value only reaches the next sheet that
        // opens.
        isDebugEnabled = isEnabled
    }
}
