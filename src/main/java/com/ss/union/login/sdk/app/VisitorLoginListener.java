package com.ss.union.login.sdk.app;

import com.ss.union.login.sdk.model.UserInfo;

/**
 * Receives the result of a guest login.
 */
public interface VisitorLoginListener {
    void onLoginResult(boolean success, UserInfo userInfo, int errorCode, String message);
}
