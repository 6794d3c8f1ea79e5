package com.prirovik.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a span between a minimum and a maximum. A touch takes the
 * nearer thumb and moves it to the finger; thumbs never pass each other. The listener hears every
 * move and, when the finger is lifted, which thumb was moved.
 */
public class RangeSeekBar extends View {

    /** The two thumbs: MIN is the start (left) thumb, MAX the end (right) one. */
    public enum Thumb {
        MIN, MAX
    }

    public interface OnRangeChangedListener {
        /** Called on every move of a thumb with the selected values. */
        void onRangeChanged(RangeSeekBar bar, float minValue, float maxValue);

        /** Called when a moved thumb is let go; thumbIndex is 0 for the MIN thumb, 1 for MAX. */
        void onThumbChanged(RangeSeekBar bar, Thumb thumb, int thumbIndex, float minValue,
                float maxValue);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float barHeight;
    private float rangeMin = 0;
    private float rangeMax = 100;
    private float currentMin = 0;
    private float currentMax = 100;
    /** The thumb being dragged; null while none is, or while two overlapping thumbs wait. */
    private Thumb pressedThumb = null;
    private boolean waitingForDirection = false;
    private float downX;
    private OnRangeChangedListener listener;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        barHeight = 4 * density;
    }

    /** Sets the bounds and selects the whole of them. */
    public void setRange(float min, float max) {
        rangeMin = min;
        rangeMax = max;
        currentMin = min;
        currentMax = max;
        invalidate();
    }

    /** The selected {min, max}. */
    public float[] getCurrentRange() {
        return new float[] {
                currentMin, currentMax
        };
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float barLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float valueToX(float value) {
        return barLeft() + (value - rangeMin) / (rangeMax - rangeMin) * (barRight() - barLeft());
    }

    private float xToValue(float x) {
        float value = rangeMin + (x - barLeft()) / (barRight() - barLeft()) * (rangeMax - rangeMin);
        return Math.max(rangeMin, Math.min(rangeMax, value));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float minX = valueToX(currentMin);
        float maxX = valueToX(currentMax);
        paint.setColor(0xFF9E9E9E);
        canvas.drawRect(barLeft(), y - barHeight / 2, barRight(), y + barHeight / 2, paint);
        paint.setColor(0xFFFF9800);
        canvas.drawRect(minX, y - barHeight / 2, maxX, y + barHeight / 2, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(minX, y, thumbRadius, paint);
        canvas.drawCircle(maxX, y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                downX = x;
                float minDistance = Math.abs(x - valueToX(currentMin));
                float maxDistance = Math.abs(x - valueToX(currentMax));
                if (currentMin == currentMax && minDistance == maxDistance) {
                    // Overlapping thumbs: the first move's direction picks one.
                    pressedThumb = null;
                    waitingForDirection = true;
                } else {
                    pressedThumb = minDistance <= maxDistance ? Thumb.MIN : Thumb.MAX;
                    waitingForDirection = false;
                    moveThumb(x);
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (waitingForDirection && x != downX) {
                    pressedThumb = x < downX ? Thumb.MIN : Thumb.MAX;
                    waitingForDirection = false;
                }
                if (pressedThumb != null) {
                    moveThumb(x);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (pressedThumb != null && listener != null) {
                    listener.onThumbChanged(this, pressedThumb, pressedThumb == Thumb.MIN ? 0 : 1,
                            currentMin, currentMax);
                }
                pressedThumb = null;
                waitingForDirection = false;
                return true;
            }
            default:
                return super.onTouchEvent(event);
        }
    }

    private void moveThumb(float x) {
        float value = xToValue(x);
        if (pressedThumb == Thumb.MIN) {
            currentMin = Math.min(value, currentMax);
        } else {
            currentMax = Math.max(value, currentMin);
        }
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, currentMin, currentMax);
        }
    }
}
