package com.ss.union.a;

import com.ss.union.network.StringUtils;
import com.ss.union.network.d;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public abstract class a_2 implements Comparable, Runnable {
    private static AtomicBoolean b_3 = new AtomicBoolean(false);
    private static AtomicInteger c = new AtomicInteger();
    private static d a_3 = new d();
    private final AtomicBoolean e_3 = new AtomicBoolean(false);
    private final String g;
    private final a h;
    private final AtomicBoolean d = new AtomicBoolean(false);
    private int f;

    protected a_2() {
        this(null, a.NORMAL);
    }

    protected a_2(String name, a priority) {
        this.h = priority;
        // When StringUtils.isEmpty(name) holds, the simple class name is used instead.
        this.g = StringUtils.isEmpty(name) ? getClass().getSimpleName() : name;
    }

    protected static boolean a(JSONObject json) {
        return json != null && "success".equals(json.optString("message"));
    }

    // Reads a flag stored either as a number (>= 1 true, 0 false) or as a boolean.
    public static boolean a(JSONObject json, String key, boolean defaultValue) {
        if (json == null) {
            return defaultValue;
        }
        if (json.isNull(key)) {
            return defaultValue;
        }
        // The -1 default sends non-numeric values, and any negative number, on to optBoolean.
        int optInt = json.optInt(key, -1);
        if (optInt >= 1) {
            return true;
        }
        if (optInt == 0) {
            return false;
        }
        return json.optBoolean(key, defaultValue);
    }

    private a f() {
        return this.h;
    }

    public int a(a_2 other) {
        a priority = f();
        a priority2 = other.f();
        if (priority == null) {
            priority = a.NORMAL;
        }
        if (priority2 == null) {
            priority2 = a.NORMAL;
        }
        // Higher priority sorts first: HIGH(2) against NORMAL(1) gives 1 - 2 = -1. Equal
        // priorities run in queue order, because f is set in e().
        return priority == priority2 ? this.f - other.f : priority2.ordinal() - priority.ordinal();
    }

    public boolean a() {
        return this.e_3.get();
    }

    public String b() {
        return this.g;
    }

    public boolean c() {
        return false;
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not an a_2.
        return a((a_2) o);
    }

    public boolean d() {
        return false;
    }

    // Queues this task once, starting the shared queue on first use.
    public final void e() {
        if (this.d.compareAndSet(false, true)) {
            // The sequence number is set before queuing so ordering sees it.
            this.f = c.incrementAndGet();
            // b_3 is static, so the shared queue is started once per process.
            if (b_3.compareAndSet(false, true)) {
                a_3.a();
            }
            a_3.a(this);
        }
    }

    @Override
    public void run() {
    }

    public enum a {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }
}
