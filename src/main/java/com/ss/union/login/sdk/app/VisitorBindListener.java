package com.ss.union.login.sdk.app;

/**
 * Receives whether this device's guest account is bound to a phone.
 */
public interface VisitorBindListener {
    void onBindResult(boolean bound);

    void onBindError(int errorCode);
}
