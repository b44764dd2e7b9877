/*
 * Keeps a LinearLayout's measured size between per-axis minimums and maximums set through
 * setParams. onMeasure narrows the incoming specs to the maximums before the normal measure, then
 * raises the result to the minimums.
 */
package io.fenteno.views.presentation.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * The linear layout of a stack component; it keeps its measured size within the component's min and
 * max sizes (0 means no bound).
 */
class PLYStackLayout(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private var minWidthPx = 0
    private var maxWidthPx = 0
    private var minHeightPx = 0
    private var maxHeightPx = 0

    fun setParams(minWidth: Int, maxWidth: Int, minHeight: Int, maxHeight: Int) {
        minWidthPx = minWidth
        maxWidthPx = maxWidth
        minHeightPx = minHeight
        maxHeightPx = maxHeight
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(bounded(widthMeasureSpec, maxWidthPx), bounded(heightMeasureSpec, maxHeightPx))
        val width = measuredWidth.coerceAtLeast(minWidthPx)
        val height = measuredHeight.coerceAtLeast(minHeightPx)
        // setMeasuredDimension is called only when a minimum raised a side.
        if (width != measuredWidth || height != measuredHeight) {
            setMeasuredDimension(width, height)
        }
    }

    /**
     * A max of 0 or below leaves the spec unchanged. UNSPECIFIED becomes AT_MOST max, so the child
     * may take up to max; EXACTLY 500 with max 300 becomes EXACTLY 300.
     */
    private fun bounded(measureSpec: Int, max: Int): Int {
        if (max <= 0) return measureSpec
        val size = MeasureSpec.getSize(measureSpec)
        return when (MeasureSpec.getMode(measureSpec)) {
            MeasureSpec.UNSPECIFIED -> MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST)
            else -> MeasureSpec.makeMeasureSpec(minOf(size, max), MeasureSpec.getMode(measureSpec))
        }
    }
}
