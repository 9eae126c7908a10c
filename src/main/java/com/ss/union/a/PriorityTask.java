package com.ss.union.a;

import com.ss.union.network.StringUtils;
import com.ss.union.network.PriorityTaskRunner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public abstract class PriorityTask implements Comparable, Runnable {
    private static AtomicBoolean runnerStarted = new AtomicBoolean(false);
    private static AtomicInteger sequenceCounter = new AtomicInteger();
    private static PriorityTaskRunner runner = new PriorityTaskRunner();
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final String name;
    private final Priority priority;
    private final AtomicBoolean queued = new AtomicBoolean(false);
    private int sequence;

    protected PriorityTask() {
        this(null, Priority.NORMAL);
    }

    protected PriorityTask(String name, Priority priority) {
        this.priority = priority;
        // When StringUtils.isEmpty(name) holds, the simple class name is used instead.
        this.name = StringUtils.isEmpty(name) ? getClass().getSimpleName() : name;
    }

    protected static boolean isSuccess(JSONObject json) {
        return json != null && "success".equals(json.optString("message"));
    }

    // Reads a flag stored either as a number (>= 1 true, 0 false) or as a boolean.
    public static boolean optFlag(JSONObject json, String key, boolean defaultValue) {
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

    private Priority getPriority() {
        return this.priority;
    }

    public int comparePriority(PriorityTask other) {
        Priority priority = getPriority();
        Priority otherPriority = other.getPriority();
        if (priority == null) {
            priority = Priority.NORMAL;
        }
        if (otherPriority == null) {
            otherPriority = Priority.NORMAL;
        }
        // Higher priority sorts first: HIGH(2) against NORMAL(1) gives 1 - 2 = -1. Equal
        // priorities run in queue order, because sequence is set in enqueue().
        return priority == otherPriority ? this.sequence - other.sequence : otherPriority.ordinal() - priority.ordinal();
    }

    public boolean isCancelled() {
        return this.cancelled.get();
    }

    public String getName() {
        return this.name;
    }

    public boolean c() {
        return false;
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException for anything that is not an PriorityTask.
        return comparePriority((PriorityTask) o);
    }

    public boolean d() {
        return false;
    }

    // Queues this task once, starting the shared queue on first use.
    public final void enqueue() {
        if (this.queued.compareAndSet(false, true)) {
            // The sequence number is set before queuing so ordering sees it.
            this.sequence = sequenceCounter.incrementAndGet();
            // runnerStarted is static, so the shared queue is started once per process.
            if (runnerStarted.compareAndSet(false, true)) {
                runner.start();
            }
            runner.add(this);
        }
    }

    @Override
    public void run() {
    }

    public enum Priority {
        LOW,
        NORMAL,
        HIGH,
        IMMEDIATE
    }
}
