/*
 * Consumes BACK while the frame holds a child and forwards the first key-down to
 * FullscreenListener. Other keys, and BACK while the frame is empty, take the usual dispatch.
 */
package com.ss.union.sdk.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

/**
 * Holds a full-screen custom view; BACK while it has a child asks the listener to leave full screen.
 */
public class FullscreenVideoFrame extends FrameLayout {

    public interface FullscreenListener {
        void onExitFullscreen();
    }

    private FullscreenListener listener;

    public FullscreenVideoFrame(Context context) {
        this(context, null);
    }

    public FullscreenVideoFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Focusable even in touch mode so that key events, BACK included, reach dispatchKeyEvent.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void setListener(FullscreenListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && getChildCount() > 0) {
            // Only the first down fires, so holding BACK or releasing it does not call the
            // listener again. Both down and up are still consumed, so nothing else acts on BACK.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // The listener must be set before a child is added, as it is called here without a
                // null check.
                listener.onExitFullscreen();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
