/*
 * Holds process-wide static state behind synchronized methods. init starts the first session with
 * a random UUID, onPause stamps the time, and onResume starts a new session when the gap exceeds
 * the timeout. setUserInfo and setUserAgent set values that each later event line includes. Every
 * onEvent overload funnels into the eight-argument form, which writes a single log line.
 */
package com.ss.union.sdk.common.stats;

import android.app.Activity;
import android.content.Context;

import com.ss.union.network.Logger;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Keeps the session id, the signed-in user and the browser user agent, and writes every event to
 * the log. Nothing is stored or sent.
 */
public final class SessionTracker {
    private static final String TAG = "SessionTracker";
    // A resume after a longer pause starts a new session.
    private static final long SESSION_TIMEOUT_MS = 30000;

    private static String sessionId;
    /**
     * Stays -1 until setUserInfo is called.
     */
    private static int userType = -1;
    private static String openId;
    private static String userAgent;
    /**
     * Zero means no pause is pending; onResume clears it, so a resume without a prior pause never
     * starts a session.
     */
    private static long pausedAt = 0;

    private SessionTracker() {
    }

    public static synchronized void init(Context context) {
        // Each call starts a fresh session id, repeated calls included.
        startSession();
    }

    private static void startSession() {
        sessionId = UUID.randomUUID().toString();
        Logger.d(TAG, "session start " + sessionId);
    }

    public static synchronized String getSessionId() {
        return sessionId;
    }

    public static synchronized void onResume(Activity activity) {
        // Paused at t and resumed at t + 45000 ms exceeds 30000, so a new id is made; a resume at
        // t + 20000 keeps the old one.
        if (pausedAt > 0 && System.currentTimeMillis() - pausedAt > SESSION_TIMEOUT_MS) {
            startSession();
        }
        pausedAt = 0;
    }

    public static synchronized void onPause(Activity activity) {
        pausedAt = System.currentTimeMillis();
    }

    public static synchronized void setUserInfo(int uidType, String userOpenId) {
        userType = uidType;
        openId = userOpenId;
        Logger.d(TAG, "user " + uidType + " " + userOpenId);
    }

    public static synchronized void setUserAgent(String agent) {
        userAgent = agent;
    }

    public static void onEvent(Context context, String category, String tag) {
        // The short forms default label to null, value and ext to 0, and flush to false.
        onEvent(context, category, tag, null, 0, 0, false, null);
    }

    public static void onEvent(Context context, String category, String tag, JSONObject json) {
        onEvent(context, category, tag, null, 0, 0, false, json);
    }

    public static void onEvent(Context context, String category, String tag, long value, JSONObject json) {
        onEvent(context, category, tag, null, value, 0, false, json);
    }

    /**
     * Synchronized so the session, user and agent written in one line come from the same moment.
     */
    public static synchronized void onEvent(Context context, String category, String tag, String label,
                                            long value, long ext, boolean flush, JSONObject json) {
        Logger.d(TAG, "event " + category + "/" + tag + "/" + label + " value=" + value + " ext=" + ext
                + " flush=" + flush + " params=" + json + " session=" + sessionId + " user=" + userType
                + ":" + openId + " ua=" + userAgent);
    }

    public static void trackEvent(Context context, String tag, String label, int value) {
        // The category is fixed to "umeng", and the int value is widened into the long value
        // field.
        onEvent(context, "umeng", tag, label, value, 0, false, null);
    }

    /**
     * newUser is 1 for a first login.
     */
    public static void trackLogin(Context context, int newUser) {
        // The only helper that passes flush as true; here it only shows up in the log line.
        onEvent(context, "umeng", "login", null, newUser, 0, true, null);
    }

    public static void reportSource(Context context, int newUser) {
        onEvent(context, "umeng", "source", null, newUser, 0, false, null);
    }
}
