package io.fenteno.views.presentation.containers

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import io.fenteno.internal.presentation.models.Carousel
import io.fenteno.views.getComponentView
import io.fenteno.views.getProperDimensions
import io.fenteno.views.presentation.views.PLYFrameLayout
import io.fenteno.views.px
import io.fenteno.views.toColorOrNull
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Shows its children as pages in a horizontal row: each page takes the carousel's tile width (a
 * share of the screen width, all of it by default), with the given space between pages, and a swipe
 * ends on a page. The page control's dots (over the top of the pages when its position is "top",
 * else over their bottom) mark the current page. With autoplay the page turns every interval
 * (in milliseconds), back to the first page after the last one when the carousel is infinite.
 */
internal class CarouselView(
    override val context: Context,
    override val component: Carousel,
) : ContainerView<Carousel>(context, component) {

    override val view = FrameLayout(context)

    private val pager = object : HorizontalScrollView(context) {
        private var flung = false

        // a fling turns to the next page its way instead of scrolling freely
        override fun fling(velocityX: Int) {
            // Marks that this gesture ended in a fling, so onTouchEvent does not snap it again.
            flung = true
            // Example: with pageStep 1000 and scrollX 1400 the position is 1.4; positive velocity
            // goes to page 2, otherwise to page 1.
            val position = scrollX.toFloat() / pageStep
            showPage((if (velocityX > 0) ceil(position) else floor(position)).toInt())
        }

        // a drag that ends without a fling settles on the nearest page; a touch stops a page turn
        override fun onTouchEvent(ev: MotionEvent): Boolean {
            // Reset before super, which may call fling while handling ACTION_UP.
            flung = false
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) turn?.cancel()
            val handled = super.onTouchEvent(ev)
            if (!flung && (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL)) {
                // Example: scrollX 1400 over pageStep 1000 rounds to page 1.
                showPage((scrollX.toFloat() / pageStep).roundToInt())
            }
            return handled
        }
    }

    private val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }

    private val dots = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }

    /**
     * Kept above zero, since positions are scrollX divided by it.
     */
    private var pageStep = 1

    private var page = 0

    private var turn: Animator? = null

    private val autoplay = object : Runnable {
        override fun run() {
            // After the last page it goes back to 0 only when infinite; otherwise it returns
            // without posting again, and autoplay stops.
            val next = if (page + 1 < row.childCount) page + 1 else if (component.infinite == true) 0 else return
            showPage(next)
            // Reposts itself for the next turn; with no interval it stops.
            pager.postDelayed(this, component.interval ?: return)
        }
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        setIdentityTag("carousel")
        view.addView(pager, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        pager.isHorizontalScrollBarEnabled = false
        pager.addView(row, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val screenWidth = context.resources.displayMetrics.widthPixels
        // A width that resolves to zero or less falls back to the full screen width.
        val tileWidth = view.getProperDimensions(component.tileWidth ?: "100%", screenWidth)
            .takeIf { it > 0 } ?: screenWidth
        val space = component.spaceBetweenTiles?.toFloat()?.px?.roundToInt() ?: 0
        // The distance between the starts of two pages: each page after the first has space as its
        // start margin.
        pageStep = tileWidth + space
        component.components().forEachIndexed { index, childComponent ->
            val container = PLYFrameLayout(context).apply { tag = "container" }
            val child = getComponentView(container, childComponent, properties) ?: return@forEachIndexed
            (child.componentView.parent as? ViewGroup)?.removeView(child.componentView)
            container.addView(
                child.componentView,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            row.addView(
                container,
                LinearLayout.LayoutParams(tileWidth, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                    if (index > 0) marginStart = space
                }
            )
            addChild(child, container)
        }
        if (component.pageControl != null) {
            val size = 8f.px.roundToInt()
            // One dot for each page that was actually added.
            repeat(row.childCount) {
                dots.addView(View(context), LinearLayout.LayoutParams(size, size).apply {
                    // Dots are half their size apart on each side, with their full size above and
                    // below.
                    setMargins(size / 2, size, size / 2, size)
                })
            }
            val gravity = if (component.pageControlPosition == "top") Gravity.TOP else Gravity.BOTTOM
            view.addView(dots, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity or Gravity.CENTER_HORIZONTAL
            ))
        }
        showPage(0)
        // The first turn comes one interval after setup.
        if (component.autoplay == true) component.interval?.let { pager.postDelayed(autoplay, it) }
    }

    /** Scrolls to page [index] (kept within the pages) and marks it in the page control. */
    private fun showPage(index: Int) {
        // Clamped to the pages; an empty row gives page 0.
        page = index.coerceIn(0, (row.childCount - 1).coerceAtLeast(0))
        // Cancels a running turn so that two animations never drive scrollX at once.
        turn?.cancel()
        turn = ObjectAnimator.ofInt(pager, "scrollX", page * pageStep).apply { start() }
        val control = component.pageControl ?: return
        for (i in 0 until dots.childCount) {
            val color = if (i == page) control.activeColor().toColorOrNull() ?: Color.DKGRAY
                else control.color().toColorOrNull() ?: Color.LTGRAY
            dots.getChildAt(i).background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }
        }
    }

    override fun onDestroy() {
        // Stops autoplay from posting turns after the view is destroyed.
        pager.removeCallbacks(autoplay)
        super.onDestroy()
    }
}
