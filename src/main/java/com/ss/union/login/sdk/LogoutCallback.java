package com.ss.union.login.sdk;

/**
 * Result of LoginManager.logout.
 */
public interface LogoutCallback {
    void onSuccess(boolean success);
}
