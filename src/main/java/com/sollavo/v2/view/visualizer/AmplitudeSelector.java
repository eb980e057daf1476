/*
 * Draws one translucent rectangle, the full height of the view, between two x positions set by
 * setDrawRect, and draws nothing otherwise. Both bounds start at -1, and clear puts them back
 * there; onDraw paints only when the right edge lies beyond the left.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Highlights the part of the waveform kept by a trim: the span from leftSide to position. */
public class AmplitudeSelector extends View {

    private final Paint paint = new Paint();
    /**
     * Both at -1 means no selection; equal bounds also count as no selection, because hasSelection
     * needs right strictly greater than left.
     */
    private float left = -1, right = -1;

    public AmplitudeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.argb(0x40, 0xFF, 0x6F, 0x00));
    }

    /**
     * Mind the argument order: position becomes the right edge and leftSide the left, so a
     * position at or before leftSide draws nothing.
     */
    public void setDrawRect(float position, int leftSide) {
        left = leftSide;
        right = position;
        invalidate();
    }

    public void clear() {
        left = right = -1;
        invalidate();
    }

    public boolean hasSelection() {
        return right > left;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hasSelection()) canvas.drawRect(left, 0, right, getHeight(), paint);
    }
}
