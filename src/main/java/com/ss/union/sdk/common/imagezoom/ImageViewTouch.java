/*
 * Draws its drawable through displayMatrix, which is always rebuilt as baseMatrix followed by
 * userMatrix. resetMatrix recomputes the fit when a new bitmap arrives, the layout changes or
 * fitToWidth changes, and it also clears the user zoom. Gestures and zoomTo change only userMatrix
 * and then call applyMatrix, which centres or clamps the image before setting the matrix on the
 * view. getScale reads userMatrix alone, so 1.0 means fitted. Touches reach the scale detector
 * first, and reach the tap and scroll detector only while no pinch is in progress.
 */
package com.ss.union.sdk.common.imagezoom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * ImageView drawn through a matrix: the image fits the view (or its width), can be pinched
 * between 1x and 4x and panned while zoomed. A tap goes to the tap listener, a double tap
 * toggles 2x and is reported to the DoubleTapListener.
 */
public class ImageViewTouch extends ImageView {

    public interface DoubleTapListener {
        void onDoubleTap();
    }

    /**
     * Both scale bounds are relative to the fitted image, not to the bitmap's pixels.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 4.0f;

    // baseMatrix fits the image to the view; userMatrix holds the zoom and pan on top of it.
    private final Matrix baseMatrix = new Matrix();
    private final Matrix userMatrix = new Matrix();
    /**
     * Reused combined matrix; getImageRect also maps the drawable through it.
     */
    private final Matrix displayMatrix = new Matrix();
    /**
     * Scratch buffer for getScale, so reading the scale allocates nothing.
     */
    private final float[] values = new float[9];
    private boolean fitToWidth;
    private OnClickListener tapListener;
    private DoubleTapListener doubleTapListener;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (tapListener != null) {
                    tapListener.onClick(ImageViewTouch.this);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Any zoom above fitted toggles back to fitted, and fitted zooms to 2x. For
                // example, 1.3 goes to 1.0 and 1.0 goes to 2.0.
                zoomTo(getScale() > MIN_SCALE ? MIN_SCALE : 2.0f, 200.0f);
                if (doubleTapListener != null) {
                    doubleTapListener.onDoubleTap();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At fitted scale a drag does not pan, so the scroll is left unhandled.
                if (getScale() <= MIN_SCALE) {
                    return false;
                }
                // Scroll distances point against the finger's travel, hence the negation;
                // applyMatrix then keeps the pan within the image edges.
                userMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The target is clamped first and the factor is derived from it. With scale 3.5
                // and a pinch factor of 1.5, the target is 4.0 and the applied factor about 1.14.
                float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, getScale() * detector.getScaleFactor()));
                float factor = scale / getScale();
                // Scaling about the pinch focus keeps the point between the fingers still.
                userMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnTapListener(OnClickListener listener) {
        this.tapListener = listener;
    }

    public void setDoubleTapListener(DoubleTapListener listener) {
        this.doubleTapListener = listener;
    }

    public void setFitToWidth(boolean fitToWidth) {
        this.fitToWidth = fitToWidth;
        // Recomputes the fit at once, which also drops any current zoom.
        resetMatrix();
    }

    /**
     * Removes the image and its zoom.
     */
    public void clear() {
        setImageDrawable(null);
        // With no drawable, the reset leaves both matrices as identity.
        resetMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Each new bitmap is refitted and starts unzoomed.
        resetMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The fit depends on the view size, so it is recomputed only when the bounds change; doing
        // so also resets the zoom.
        if (changed) {
            resetMatrix();
        }
    }

    /**
     * Animates the zoom around the view's centre to scale over durationMs.
     */
    public void zoomTo(float scale, float durationMs) {
        // Clamped to the 1x to 4x range before animating.
        final float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        ValueAnimator animator = ValueAnimator.ofFloat(getScale(), target);
        animator.setDuration((long) durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame applies the ratio of the animated value to the current scale, so
                // posted factors add up exactly to the animated value. For example, going from 1.0
                // to 1.5 posts 1.5 / 1.0 = 1.5.
                float factor = (Float) animation.getAnimatedValue() / getScale();
                userMatrix.postScale(factor, factor, getWidth() / 2f, getHeight() / 2f);
                applyMatrix();
            }
        });
        animator.start();
    }

    /**
     * Whether the image can still move for a horizontal drag of dx (positive: to the right).
     */
    public boolean canScroll(int dx) {
        // Without a drawable there is no rect, and reporting false lets a parent take the drag.
        RectF rect = getImageRect();
        if (rect == null) {
            return false;
        }
        if (dx > 0) {
            // A rightward drag can move the image only while its left edge is off-screen, and a
            // leftward one only while its right edge is past the view width; rounding ignores
            // sub-pixel overhang.
            return Math.round(rect.left) < 0;
        }
        return Math.round(rect.right) > getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // Always consumes the event, so touches on the image never fall through to views behind
        // it.
        return true;
    }

    private float getScale() {
        userMatrix.getValues(values);
        // Only the x scale is read; every zoom step scales x and y by the same factor, so the two
        // agree.
        return values[Matrix.MSCALE_X];
    }

    // Fits the image to the view (to its width when fitToWidth) and drops the zoom.
    private void resetMatrix() {
        userMatrix.reset();
        baseMatrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        // Skips the fit before layout, or for a drawable without an intrinsic size; the base
        // matrix then stays identity.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            // For a 500x1000 image in a 500x500 view, the fit is min(1.0, 0.5) = 0.5, giving
            // 250x500. Fit-to-width gives 1.0, a 500x1000 image that applyMatrix shows from its
            // top.
            float scale = fitToWidth ? vw / dw : Math.min(vw / dw, vh / dh);
            baseMatrix.postScale(scale, scale);
        }
        applyMatrix();
    }

    // Keeps the image centred when smaller than the view and its edges outside the view otherwise.
    private void applyMatrix() {
        // The image rect is measured with the unclamped matrix first. The correction is then added
        // into userMatrix so it carries into later gestures, and the display matrix is rebuilt.
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(userMatrix);
        RectF rect = getImageRect();
        if (rect != null) {
            userMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
            displayMatrix.set(baseMatrix);
            displayMatrix.postConcat(userMatrix);
        }
        setImageMatrix(displayMatrix);
    }

    /**
     * Returns the shift for one axis. With size 500: content 0..300 fits, so the shift is (500 -
     * 300) / 2 - 0 = 100, which centres it. Content 100..900 gives -100, pulling its start to the
     * edge. Content -700..100 gives 400, aligning its end with the view.
     */
    private static float offset(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    private RectF getImageRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        // Intrinsic bounds mapped through the current display matrix give the image's on-screen
        // rectangle.
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        displayMatrix.mapRect(rect);
        return rect;
    }
}
