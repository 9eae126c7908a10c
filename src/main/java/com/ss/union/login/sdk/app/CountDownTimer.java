package com.ss.union.login.sdk.app;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts the seconds left until an SMS code may be resent, once a second on the main looper,
 * down to onTick(0). Nothing ticks until start or resume.
 */
public class CountDownTimer {

    public interface Callback {
        void onTick(long secondsLeft);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;
    private long lastSendTime;
    private int interval;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long left = interval - (System.currentTimeMillis() - lastSendTime) / 1000;
            if (left > 0) {
                callback.onTick(left);
                handler.postDelayed(this, 1000);
            } else {
                callback.onTick(0);
            }
        }
    };

    public CountDownTimer(long lastSendTime, int intervalSec, Callback callback) {
        this.lastSendTime = lastSendTime;
        this.interval = intervalSec;
        this.callback = callback;
    }

    public void start(long lastSendTime, int intervalSec) {
        this.lastSendTime = lastSendTime;
        this.interval = intervalSec;
        resume();
    }

    public void pause() {
        handler.removeCallbacks(tick);
    }

    // ticks at once with the seconds left, then every second
    public void resume() {
        pause();
        tick.run();
    }
}
