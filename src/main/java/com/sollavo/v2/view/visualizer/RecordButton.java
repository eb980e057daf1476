/*
 * Draws a round button from the single buttonState field: a filled circle topped with two white
 * pause bars while RECORDING, a white tick when UPLOADED, or a smaller white dot for INITIAL and
 * RECORD_PAUSED. setButtonState stores the state and invalidates so the next draw shows it, while
 * downscale and upscale only animate the view's scale and leave the state untouched.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The round record button. It draws a record dot, pause bars while recording, or a tick after an
 * upload, and shrinks while a take is on screen.
 */
public class RecordButton extends View {

    public enum RecordState { INITIAL, RECORDING, RECORD_PAUSED, UPLOADED }

    /**
     * The scale downscale animates to, 70% of full size, taken about the view's pivot, which by
     * default is its centre.
     */
    private static final float SMALL_SCALE = 0.7f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecordState buttonState = RecordState.INITIAL;

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Round caps give the pause bars and the tick rounded ends; the cap affects only lines,
        // not the filled circles.
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public RecordState getButtonState() {
        return buttonState;
    }

    public void setButtonState(RecordState state) {
        buttonState = state;
        invalidate();
    }

    public void downscale() {
        animate().scaleX(SMALL_SCALE).scaleY(SMALL_SCALE).start();
    }

    public void upscale() {
        animate().scaleX(1f).scaleY(1f).start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // r is the largest radius that fits both dimensions; for example, a 120 by 100 view gives
        // cx 60, cy 50 and r 50.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        // Style and colour are set again at the start of every draw because the same Paint is
        // switched to white for the marks after the circle.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        canvas.drawCircle(cx, cy, r, paint);
        paint.setColor(Color.WHITE);
        switch (buttonState) {
            case RECORDING:
                // The bars are r/5 thick and 2r/3 tall, placed r/4 either side of centre; with r
                // 50 they are 10 pixels thick, at cx minus and plus 12.5.
                paint.setStrokeWidth(r / 5);
                canvas.drawLine(cx - r / 4, cy - r / 3, cx - r / 4, cy + r / 3, paint);
                canvas.drawLine(cx + r / 4, cy - r / 3, cx + r / 4, cy + r / 3, paint);
                break;
            case UPLOADED:
                // The tick is two strokes that meet at (cx - r/10, cy + r/4): a short one down
                // from the left and a longer one up to the right.
                paint.setStrokeWidth(r / 6);
                canvas.drawLine(cx - r / 3, cy, cx - r / 10, cy + r / 4, paint);
                canvas.drawLine(cx - r / 10, cy + r / 4, cx + r / 3, cy - r / 4, paint);
                break;
            // INITIAL and RECORD_PAUSED both land here and show a white dot of radius r/3.
            default:
                canvas.drawCircle(cx, cy, r / 3, paint);
        }
    }
}
