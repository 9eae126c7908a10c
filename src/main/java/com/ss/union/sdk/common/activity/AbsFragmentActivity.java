/*
 * Tracks the foreground state in a flag that is set after super.onResume and cleared before
 * super.onPause, so isActive already reports false while pausing.
 */
package com.ss.union.sdk.common.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base screen that is active between onResume and onPause.
 */
public class AbsFragmentActivity extends FragmentActivity implements ActiveActivity {
    private boolean active = false;

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    @Override
    public boolean isActive() {
        return active;
    }
}
