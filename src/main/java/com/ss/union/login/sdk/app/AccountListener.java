package com.ss.union.login.sdk.app;

import java.util.Map;

/**
 * Receives account results from SpipeData (logout 1017/1018, user info, user check).
 */
public interface AccountListener {
    void onAccountResult(int event, boolean success, int errorCode, Map<String, String> data);
}
