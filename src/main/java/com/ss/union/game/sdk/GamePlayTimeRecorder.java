/*
 * A background thread with its own Looper that watches whether the app is in front and feeds
 * GamePeriodManager.recordPeriod. Activity lifecycle callbacks count started activities; the first
 * start queues an immediate start check and the last stop queues an immediate stop check. Each
 * check queues the next stop check, 15 s later on API 14 and up, 5 s below it, so periods keep
 * being extended in front and paused behind. After an hour in the background the recorder quits
 * its looper, unregisters its callbacks and clears its singleton.
 */
package com.ss.union.game.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ss.union.network.Logger;
import com.ss.union.network.MessageHandler;

import java.util.concurrent.atomic.AtomicBoolean;

public class GamePlayTimeRecorder extends Thread implements MessageHandler.MessageCallback {
    private static final int MSG_START_CHECK = 0;
    private static final int MSG_STOP_CHECK = 1;

    /**
     * Built in run on this thread; until then both send methods do nothing, so lifecycle events
     * before that only change activityCount.
     */
    private static MessageHandler handler;
    private static GamePlayTimeRecorder sInstance;

    private Context appContext;
    private ActivityManager activityManager;

    /**
     * Zero means not timing; set at the first background check and cleared by each start check.
     */
    private long lastActiveTime;

    /**
     * Volatile because the lifecycle callbacks change it on the main thread while
     * isAppInForeground reads it on this thread.
     */
    private volatile int activityCount = 0;

    /**
     * Set once by quit; after that no new checks are queued.
     */
    private AtomicBoolean quitting = new AtomicBoolean(false);

    private GamePlayTimeRecorder(Context context) {
        appContext = context.getApplicationContext();
        activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        int apiLevel = Build.VERSION.SDK_INT;
        // Activity lifecycle callbacks exist only from API 14.
        if (apiLevel >= 14) {
            Context ctx = context.getApplicationContext();
            if (ctx instanceof Application) {
                ((Application) ctx).registerActivityLifecycleCallbacks(lifecycleCallbacks);
            }
        }
    }

    public static void startRecording(Context context) {
        // Thread.start may run once per instance, so a second call on the same instance throws
        // IllegalThreadStateException.
        GamePlayTimeRecorder.getInstance(context).start();
    }

    private static GamePlayTimeRecorder getInstance(Context context) {
        if (sInstance == null) {
            synchronized (GamePlayTimeRecorder.class) {
                if (sInstance == null) {
                    sInstance = new GamePlayTimeRecorder(context);
                }
            }
        }
        return sInstance;
    }

    private void setExceptionHandler() {
        // An uncaught error on this thread quits the looper and then logs.
        setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                quit();
                Logger.e("GamePlayTimeRecorder", e.getMessage(), e);
            }
        });
    }

    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The 0 to 1 change means the app came to the front.
            if (activityCount == 0) {
                sendStartCheck(0);
            }
            activityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The 1 to 0 change means the last visible activity stopped.
            if (activityCount == 1) {
                sendStopCheck(0);
            }
            activityCount--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    private void sendStartCheck(long delayMillis) {
        if (handler == null) {
            return;
        }
        if (quitting.get()) {
            return;
        }
        // Dropping both pending kinds first keeps at most one check queued, so the newest state
        // wins.
        handler.removeMessages(MSG_START_CHECK);
        handler.removeMessages(MSG_STOP_CHECK);

        Message msg = handler.obtainMessage();
        msg.what = MSG_START_CHECK;
        handler.sendMessageDelayed(msg, delayMillis);
    }

    private void sendStopCheck(long delayMillis) {
        if (handler == null) {
            return;
        }
        if (quitting.get()) {
            return;
        }
        handler.removeMessages(MSG_START_CHECK);
        handler.removeMessages(MSG_STOP_CHECK);

        Message msg = handler.obtainMessage();
        msg.what = MSG_STOP_CHECK;
        handler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * The first background check starts the clock; a later check at least an hour after it quits.
     * Clock set at 10:00, check at 11:00 quits.
     */
    private void checkSessionTimeout() {
        long now = System.currentTimeMillis();
        if (lastActiveTime == 0) {
            lastActiveTime = now;
            return;
        }
        long deltaTime = now - lastActiveTime;
        if (deltaTime >= 60 * 60 * 1000) {
            quit();
        }
    }

    private boolean isAppInForeground() {
        try {
            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel > 14) {
                // count of started activities kept by the lifecycle callbacks
                return activityCount > 0;
            } else {
                // Older platforms compare the top task's package with this app's; any exception,
                // such as an empty task list, counts as background.
                String currentPackage = activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
                if (currentPackage != null && currentPackage.equals(appContext.getPackageName())) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * The quitting flag stops new checks from being queued, the lifecycle callbacks are
     * unregistered, and clearing sInstance lets the next startRecording build a fresh thread.
     */
    public void quit() {
        if (handler != null) {
            try {
                quitting.compareAndSet(false, true);
                // Ending the looper makes Looper.loop in run return, which ends the thread.
                handler.getLooper().quit();
                if (appContext instanceof Application) {
                    ((Application) appContext).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                }
                sInstance = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void handleMsg(Message msg) {
        if (msg == null) {
            return;
        }
        try {
            switch (msg.what) {
                case MSG_START_CHECK:
                    // Coming to the front resets the timeout clock and records a running tick.
                    lastActiveTime = 0;
                    GamePeriodManager.getInstance().recordPeriod(false);
                    if (Build.VERSION.SDK_INT >= 14) {
                        sendStopCheck(15000);
                        return;
                    }
                    break;
                case MSG_STOP_CHECK:
                    // A stop check in front extends the period; in the background it pauses it and
                    // checks the timeout.
                    if (isAppInForeground()) {
                        GamePeriodManager.getInstance().recordPeriod(false);
                    } else {
                        Log.d("jdoe", "time:" + msg.obj);
                        GamePeriodManager.getInstance().recordPeriod(true);
                        checkSessionTimeout();
                    }
                    if (Build.VERSION.SDK_INT >= 14) {
                        sendStopCheck(15000);
                        return;
                    }
                    break;
                default:
                    return;
            }
            // Reached only below API 14, where polling falls back to every 5 s.
            sendStopCheck(5000);
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        // The handler must exist before sendStartCheck, and period data is loaded on this thread
        // before the first record.
        setExceptionHandler();
        Looper.prepare();
        handler = new MessageHandler(Looper.myLooper(), this);
        GamePeriodManager.getInstance().init(appContext);
        sendStartCheck(0);
        Looper.loop();
    }
}
