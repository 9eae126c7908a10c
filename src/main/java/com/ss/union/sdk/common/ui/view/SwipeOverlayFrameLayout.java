/*
 * Feeds touches to a GestureDetector from both onInterceptTouchEvent and onTouchEvent, so flings
 * are seen whether or not a child takes the touch. A fling that is long enough and mostly
 * horizontal calls onSwipeRight or onSwipeLeft. The listener's return value decides whether the
 * frame takes the gesture from its children. Nothing is detected while swiping is disabled or no
 * listener is set.
 */
package com.ss.union.sdk.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Frame that watches touches for a horizontal fling and reports it to its OnSwipeListener.
 */
public class SwipeOverlayFrameLayout extends FrameLayout {

    public interface OnSwipeListener {
        boolean onSwipeLeft();

        boolean onSwipeRight();
    }

    private OnSwipeListener listener;
    private boolean swipeEnabled = true;
    private GestureDetector gestureDetector;

    public SwipeOverlayFrameLayout(Context context) {
        this(context, null);
    }

    public SwipeOverlayFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Twice the touch slop, so the small drift of a tap is not taken for a swipe.
        final int minDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The detector may report a fling without its start event, and then there is no
                // distance to measure.
                if (e1 == null) {
                    return false;
                }
                // With a slop of 8 the minimum distance is 16. dx = 40 with dy = 15 passes because
                // 40 >= 30, while dx = 40 with dy = 25 fails because 40 < 50.
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Only a mostly horizontal fling counts.
                if (Math.abs(dx) < minDistance || Math.abs(dx) < Math.abs(dy) * 2) {
                    return false;
                }
                // A positive dx means the finger moved right.
                return dx > 0 ? listener.onSwipeRight() : listener.onSwipeLeft();
            }
        });
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    public void setSwipeEnabled(boolean enabled) {
        this.swipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A handled fling takes the gesture from the children.
        if (swipeEnabled && listener != null && gestureDetector.onTouchEvent(ev)) {
            // Returning true routes the rest of the gesture to this frame's onTouchEvent and
            // cancels it for the child.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches no child took still reach the detector.
        if (swipeEnabled && listener != null) {
            gestureDetector.onTouchEvent(ev);
            // Consumes the event so the detector keeps receiving the whole gesture.
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
