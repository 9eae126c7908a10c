/*
 * ViewPager whose scroll check asks an ImageViewTouch whether it can still pan, so a page turns
 * only once the zoomed image has reached its edge. Both touch handlers catch
 * IllegalArgumentException from the base class and report the event as unhandled.
 */
package com.ss.union.sdk.common.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ss.union.sdk.common.imagezoom.ImageViewTouch;

/**
 * ViewPager that lets a zoomed ImageViewTouch pan before the page turns.
 */
public class ImageViewTouchViewPager extends ViewPager {

    public ImageViewTouchViewPager(Context context) {
        super(context);
    }

    public ImageViewTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof ImageViewTouch) {
            // For the image, checkV and the touch position are ignored; the image's own edge test
            // decides.
            return ((ImageViewTouch) v).canScroll(dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A pinch can hand ViewPager a pointer index it no longer has.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Reporting false drops only this event instead of letting the exception end the
            // process.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
