/*
 * Draws a trim handle, a 4-pixel bar down its centre with a circle as wide as the view at mid
 * height, and turns touches on it into start, move and end callbacks. Each reported x adds the
 * view's own x to the touch x, so a listener can compare it directly with other views placed in
 * the same parent.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A draggable trim handle over the waveform. Touches are reported with the finger's x in the
 * parent's coordinates, the same space as {@link #getX()}.
 */
public class EditMarkerView extends View {

    /**
     * Callbacks follow the gesture: one start on down, any number of moves, then one end on up or
     * cancel; end carries no position.
     */
    public interface EditMarkerListener {
        void markerTouchStart(EditMarkerView editMarkerView, float positionX);

        void markerTouchMove(EditMarkerView editMarkerView, float positionX);

        void markerTouchEnd(EditMarkerView editMarkerView);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EditMarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0xFF, 0x6F, 0x00));
    }

    /**
     * This overload takes an EditMarkerListener rather than a View.OnTouchListener; the installed
     * listener returns true for every event, so the view keeps receiving the gesture after the
     * down, and actions other than the four handled are consumed without a callback.
     */
    public void setOnTouchListener(final EditMarkerListener listener) {
        super.setOnTouchListener((v, event) -> {
            // event.getX() is relative to this view, so adding getX() moves it into parent space;
            // for example, a view at x 120 touched at 8 reports 128.
            float positionX = getX() + event.getX();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    listener.markerTouchStart(this, positionX);
                    break;
                case MotionEvent.ACTION_MOVE:
                    listener.markerTouchMove(this, positionX);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    listener.markerTouchEnd(this);
                    break;
            }
            return true;
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        canvas.drawRect(cx - 2, 0, cx + 2, getHeight(), paint);
        // The radius is half the width, so the circle spans the full width; in a view shorter than
        // it is wide, the circle's top and bottom are clipped.
        canvas.drawCircle(cx, getHeight() / 2f, cx, paint);
    }
}
