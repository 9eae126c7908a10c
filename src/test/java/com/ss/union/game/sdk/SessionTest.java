package com.ss.union.game.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.ss.union.SdkTestBase;
import com.ss.union.sdk.common.stats.SessionTracker;

import org.junit.Test;
import org.robolectric.annotation.Config;

// SessionTracker's System.currentTimeMillis follows Robolectric's clock, so the test moves the time.
@Config(instrumentedPackages = "com.ss.union.sdk.common.stats.SessionTracker")
public class SessionTest extends SdkTestBase {

    // Job 14: onPause/onResume keep the session over a pause of up to 30 s and start a new one after a longer pause.
    @Test
    public void sessionKeptOverShortPauseAndRotatedAfterLongOne() {
        initSdk();
        Activity activity = game();
        String first = SessionTracker.getSessionId();
        SsGameApi.onPause(activity);
        idleFor(30000);
        SsGameApi.onResume(activity);
        assertEquals(first, SessionTracker.getSessionId());
        SsGameApi.onPause(activity);
        idleFor(30001);
        SsGameApi.onResume(activity);
        String second = SessionTracker.getSessionId();
        assertNotEquals(first, second);
        // a resume without a pause keeps the session
        idleFor(60000);
        SsGameApi.onResume(activity);
        assertEquals(second, SessionTracker.getSessionId());
    }
}
