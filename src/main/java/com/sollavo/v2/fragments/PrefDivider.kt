/*
 * Leaves a strip below every row except the last one through item offsets, then paints a faint
 * dark line into each strip under the visible rows. The line is one screen density unit tall,
 * truncated to whole pixels and never less than 1.
 */
package com.sollavo.v2.fragments

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

/**
 * Thin line between settings rows (light mode).
 */
class PrefDivider(context: Context?) : RecyclerView.ItemDecoration() {
    /**
     * A density of 2.75 gives 2 px, and 0.75 gives max(1, 0) = 1 px.
     */
    private val height = max(1, (context?.resources?.displayMetrics?.density ?: 1f).toInt())
    /**
     * Alpha 31 out of 255 is black at about 12% opacity.
     */
    private val paint = Paint().apply { color = Color.argb(31, 0, 0, 0) }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // With 5 items, positions 0 to 3 get the strip and the last one does not. A view with no
        // adapter position (-1) also gets no strip.
        outRect.set(0, 0, 0, if (position in 0 until state.itemCount - 1) height else 0)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The last row is skipped because it was given no strip below it.
            if (parent.getChildAdapterPosition(child) >= state.itemCount - 1) continue
            // Adding translationY keeps the line attached to a row while the row is moving in an
            // animation.
            val top = child.bottom + child.translationY
            c.drawRect(parent.paddingLeft.toFloat(), top,
                (parent.width - parent.paddingRight).toFloat(), top + height, paint)
        }
    }
}
