package com.ss.union.login.sdk.app;

import static com.ss.union.login.sdk.app.SpipeDataStoreTest.refresh;
import static com.ss.union.login.sdk.app.SpipeDataStoreTest.refreshUserA;
import static com.ss.union.login.sdk.app.SpipeDataStoreTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ss.union.SdkTestBase;

import org.junit.Test;

import java.util.Collections;

public class SpipeDataSignOutTest extends SdkTestBase {

    // Signing out (a type-12 reply without token, or invalidateSession on logout) ends the
    // session but keeps the user in the saved list; deleting an account clears its stored data.
    @Test
    public void signOutClearsSessionAndKeepsSavedUsers() {
        initSdk();
        SpipeData data = SpipeData.instance();
        refreshUserA();
        refresh(user(12, 7L, "openA", "", null));
        assertFalse(data.isLogin());
        assertEquals(SpipeData.DEFAULT_USER_ID, data.getUserId());
        assertEquals("", data.getOpenId());
        assertEquals("", data.getLastLoginOpenId(app));
        assertEquals(Collections.singleton("openA"), data.getUserIDs());

        refreshUserA();
        assertTrue(data.isLogin());
        data.invalidateSession();
        assertFalse(data.isLogin());
        assertEquals("", data.getAccessToken());
        assertEquals("", data.getOpenId());
        assertEquals(0, data.getUidType());
        assertEquals(Collections.singleton("openA"), data.getUserIDs());
        // The next start finds the user signed out, with what change account lists kept
        data.loadData(app, "openA");
        assertFalse(data.isLogin());
        assertEquals("", data.getAccessToken());
        assertEquals("13800000001", data.getMobile());

        refreshUserA();
        data.saveLoginStatus(app, "openA", false);
        assertFalse(data.isLogin());
        data.loadData(app, "openA");
        assertFalse(data.isLogin());

        data.invalidateSession("openA");
        data.loadData(app, "openA");
        assertEquals("", data.getAccessToken());
        assertEquals("", data.getOpenId());
    }
}
