// Stand-in for the circleprogress library's DonutProgress: a View that draws a progress ring
// (a grey track, a coloured arc for the progress out of 100) and the percentage in its middle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Colours, stroke width and text size are fixed here, and the attribute set is only passed on to
 * View, while the library's DonutProgress reads its own styled attributes from it.
 */
public class DonutProgress extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int progress = 0;

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(8 * density);
        trackPaint.setColor(Color.rgb(0xCC, 0xCC, 0xCC));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(8 * density);
        progressPaint.setColor(Color.rgb(0x42, 0x85, 0xF4));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(18 * density);
    }

    /**
     * Sets the progress, 0 to 100, and redraws the ring.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = trackPaint.getStrokeWidth() / 2;
        float side = Math.min(getWidth(), getHeight());
        float left = (getWidth() - side) / 2 + inset;
        float top = (getHeight() - side) / 2 + inset;
        ring.set(left, top, left + side - 2 * inset, top + side - 2 * inset);
        canvas.drawOval(ring, trackPaint);
        canvas.drawArc(ring, -90, 360f * progress / 100, false, progressPaint);
        float baseline = ring.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(progress + "%", ring.centerX(), baseline, textPaint);
    }
}
