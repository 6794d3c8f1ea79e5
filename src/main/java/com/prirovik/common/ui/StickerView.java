package com.prirovik.common.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A sticker laid over the square preview. It starts a third of the screen wide in the middle of
 * the preview; one finger moves it, two fingers scale and rotate it about its centre. Position,
 * scale and rotation are the view's own translation, scale and rotation, which the save reads.
 * The active sticker shows a border.
 */
public class StickerView extends FrameLayout {
    /** The sticker image as picked, drawn by the save. */
    public Bitmap bitmap;
    private final ImageView imageView;
    private final Paint borderPaint = new Paint();
    private boolean active = true;

    // Gesture state, in the parent's coordinates.
    private float downX;
    private float downY;
    private float startTranslationX;
    private float startTranslationY;
    private float startDistance;
    private float startAngle;
    private float startScale;
    private float startRotation;

    public StickerView(Context context, Bitmap bitmap) {
        super(context);
        this.bitmap = bitmap;
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(bitmap);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int width = screenWidth / 3;
        int height = width * bitmap.getHeight() / bitmap.getWidth();
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        setTranslationX((screenWidth - width) / 2f);
        setTranslationY((screenWidth - height) / 2f);

        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        borderPaint.setColor(0xFFFF9800);
        setWillNotDraw(false);
    }

    public ImageView getImageView() {
        return imageView;
    }

    /** The user's pinch scale; 1 is the size it was added at. */
    public float getScale() {
        return getScaleX();
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (active) {
            float inset = borderPaint.getStrokeWidth() / 2;
            canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, borderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The event comes in this view's own (moved, scaled, rotated) coordinates; the gesture is
        // worked out in the parent's, which stay put while the view moves.
        MotionEvent event = MotionEvent.obtain(ev);
        event.transform(getMatrix());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                ViewGroup parent = (ViewGroup) getParent();
                for (int i = 0; parent != null && i < parent.getChildCount(); i++) {
                    if (parent.getChildAt(i) instanceof StickerView) {
                        ((StickerView) parent.getChildAt(i)).setActive(false);
                    }
                }
                setActive(true);
                startDrag(event, 0);
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (event.getPointerCount() == 2) {
                    startDistance = distance(event);
                    startAngle = angle(event);
                    startScale = getScaleX();
                    startRotation = getRotation();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (event.getPointerCount() >= 2) {
                    if (startDistance > 0) {
                        float scale = startScale * distance(event) / startDistance;
                        scale = Math.max(0.2f, Math.min(5f, scale));
                        setScaleX(scale);
                        setScaleY(scale);
                    }
                    setRotation(startRotation + angle(event) - startAngle);
                } else {
                    setTranslationX(startTranslationX + event.getX(0) - downX);
                    setTranslationY(startTranslationY + event.getY(0) - downY);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // The finger left down carries on the drag from where it is.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                startDrag(event, remaining);
                break;
            }
            default:
        }
        event.recycle();
        return true;
    }

    private void startDrag(MotionEvent event, int pointerIndex) {
        downX = event.getX(pointerIndex);
        downY = event.getY(pointerIndex);
        startTranslationX = getTranslationX();
        startTranslationY = getTranslationY();
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    private static float angle(MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
                event.getX(1) - event.getX(0)));
    }
}
