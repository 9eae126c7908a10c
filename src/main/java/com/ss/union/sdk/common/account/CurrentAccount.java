package com.ss.union.sdk.common.account;

import com.ss.union.sdk.common.stats.SessionTracker;

/**
 * Hands the signed-in account to the event tracker whenever it changes.
 */
public final class CurrentAccount {

    private CurrentAccount() {
    }

    public static void update(int uidType, String openId) {
        SessionTracker.setUserInfo(uidType, openId);
    }
}
