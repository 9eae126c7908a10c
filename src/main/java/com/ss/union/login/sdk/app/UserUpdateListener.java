package com.ss.union.login.sdk.app;

/**
 * Receives the result of a user profile update from SpipeData.
 */
public interface UserUpdateListener {
    void onUserUpdated(boolean success, int error, String message);
}
