/*
 * Keeps one process-wide listener of each of three kinds in static fields: one given a Context,
 * one given an Activity through two methods, and one asked about an activity result. Code
 * elsewhere stores a listener through a setter and reads it back through the getter.
 */
package com.ss.union.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Static holders for listeners. Each setter replaces the previous listener, and a getter returns
 * null until its listener is set.
 */
public class ListenerHolder {

    /**
     * Static, so a listener stays registered after the activity that set it is gone, until a
     * setter replaces it.
     */
    private static ContextListener contextListener;
    private static LifecycleListener lifecycleListener;
    private static ActivityResultListener activityResultListener;

    public static ContextListener getContextListener() {
        return contextListener;
    }

    public static void setContextListener(ContextListener listener) {
        contextListener = listener;
    }

    public static LifecycleListener getLifecycleListener() {
        return lifecycleListener;
    }

    public static void setLifecycleListener(LifecycleListener listener) {
        lifecycleListener = listener;
    }

    public static ActivityResultListener getActivityResultListener() {
        return activityResultListener;
    }

    public interface ContextListener {
        void a(Context context);
    }

    public interface LifecycleListener {
        void a(Activity activity);

        void b(Activity activity);
    }

    public interface ActivityResultListener {
        boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }
}
