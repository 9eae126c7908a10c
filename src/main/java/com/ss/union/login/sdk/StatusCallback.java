package com.ss.union.login.sdk;

/**
 * Result of a login screen, delivered once by LoginManager.onActivityResult.
 */
public interface StatusCallback {
    void onSuccess(String loginId, long userId, String openId, int userType);

    void onException(Exception e);
}
