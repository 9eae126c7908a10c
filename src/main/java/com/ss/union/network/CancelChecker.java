package com.ss.union.network;

// A cancel flag that stays set once cancel is called.
public class CancelChecker {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
