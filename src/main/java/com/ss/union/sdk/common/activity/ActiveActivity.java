package com.ss.union.sdk.common.activity;

/**
 * A screen that tells whether it is in the foreground.
 */
public interface ActiveActivity {
    boolean isActive();
}
