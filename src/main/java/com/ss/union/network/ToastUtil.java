/*
 * UI helpers: toasts that can be requested from any thread, a background swap that keeps padding,
 * and dp-to-pixel conversion. Every toast overload ends in show(Context, String).
 */
package com.ss.union.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

public class ToastUtil {

    // Shows a short toast on the main looper; a null context does nothing.
    public static void show(final Context context, final String text) {
        if (context == null) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        };
        // Off the main thread the toast is posted to a main-looper Handler, so background callers
        // can show one too.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            new Handler(Looper.getMainLooper()).post(task);
        }
    }

    // Id 0 does nothing.
    public static void show(Context context, int resId) {
        if (context != null && resId != 0) {
            show(context, context.getString(resId));
        }
    }

    public static void showToast(Context context, String text) {
        show(context, text);
    }

    public static void showToast(Context context, int resId) {
        show(context, resId);
    }

    public static void showRes(Context context, int resId) {
        show(context, resId);
    }

    // Sets the background resource and keeps the view's padding.
    public static void setBackground(View view, int resId) {
        int left = view.getPaddingLeft();
        int top = view.getPaddingTop();
        int right = view.getPaddingRight();
        int bottom = view.getPaddingBottom();
        // Setting a background can replace the view's padding with the drawable's, so the saved
        // values are put back.
        view.setBackgroundResource(resId);
        view.setPadding(left, top, right, bottom);
    }

    public static float dip2px(Context context, float dp) {
        // For density 2.0, 16 dp gives 32.0 px; the result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
