package com.ss.union.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Static holders for listeners. Each setter replaces the previous listener, and a getter returns
 * null until its listener is set.
 */
public class b {

    private static c a;
    private static a b;
    private static b_2 c;

    public static c a() {
        return a;
    }

    public static void a(c contextListener2) {
        a = contextListener2;
    }

    public static a b() {
        return b;
    }

    public static void a(a lifecycleListener2) {
        b = lifecycleListener2;
    }

    public static b_2 c() {
        return c;
    }

    public interface c {
        void a(Context context);
    }

    public interface a {
        void a(Activity activity);

        void b(Activity activity);
    }

    public interface b_2 {
        boolean a(Activity activity, int i, int i2, Intent intent);
    }
}
