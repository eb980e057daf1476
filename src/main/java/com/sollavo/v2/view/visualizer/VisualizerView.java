/*
 * Keeps a list of amplitudes, appended one at a time or replaced as a whole, and draws one
 * vertical bar per value, centred on the view's mid height and spread evenly across the width. A
 * pair of pixel offsets marks the kept span: bars whose centre falls inside it are drawn in colour
 * and the rest in light grey, and a negative right offset turns the shading off. Every mutator
 * invalidates, so the next draw shows the change.
 */
package com.sollavo.v2.view.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The waveform of the take: one bar per amplitude (0..1), the whole take spread over the width.
 * Bars outside the trim offsets are drawn faded.
 */
public class VisualizerView extends View {

    private final List<Float> amplitudes = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Only rightOffset starts at -1; leftOffset starts at 0, the same as after clearOffsets, so a
     * fresh view draws every bar as kept.
     */
    private float leftOffset, rightOffset = -1;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addAmplitude(float amplitude) {
        amplitudes.add(amplitude);
        invalidate();
    }

    public void setAmplitudes(List<Float> values) {
        amplitudes.clear();
        amplitudes.addAll(values);
        invalidate();
    }

    /**
     * Returns the internal list itself, so changes made through it appear on the next draw.
     */
    public List<Float> getAmplitudes() {
        return amplitudes;
    }

    public void setOffsets(float left, float right) {
        leftOffset = left;
        rightOffset = right;
        invalidate();
    }

    /**
     * Only the amplitudes are removed; the offsets stay as they were.
     */
    public void clear() {
        amplitudes.clear();
        invalidate();
    }

    public void clearOffsets() {
        setOffsets(0, -1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = amplitudes.size();
        if (count == 0) return;
        // Each bar's slot is the width divided by the count, so bars narrow as amplitudes arrive;
        // for example, 400 pixels with 100 values gives 4-pixel slots, 2.4-pixel strokes and bar
        // centres at 2, 6, 10 and so on.
        float bar = (float) getWidth() / count, mid = getHeight() / 2f;
        paint.setStrokeWidth(Math.max(1f, bar * 0.6f));
        for (int i = 0; i < count; i++) {
            // Half height is the amplitude times half the view height, at least 1 pixel, so
            // silence still shows a short mark and an amplitude of 1 fills the full height.
            float x = i * bar + bar / 2, h = Math.max(1f, amplitudes.get(i) * mid);
            // The offsets are compared with bar centres, inclusive, so a bar counts as kept only
            // when its middle lies inside the span.
            boolean kept = rightOffset < 0 || (x >= leftOffset && x <= rightOffset);
            paint.setColor(kept ? Color.rgb(0x15, 0x65, 0xC0) : Color.LTGRAY);
            canvas.drawLine(x, mid - h, x, mid + h, paint);
        }
    }
}
