package com.ss.union.login.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.ss.union.SdkTestBase;
import com.ss.union.login.sdk.model.UserInfo;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

public class SpipeDataStoreTest extends SdkTestBase {

    // A login's user info is stored per open id and listed in the saved users; the last one is
    // what the next start loads, and change account restores any saved user with loadData.
    @Test
    public void loginIsSavedPerUserAndRestoredByLoadData() {
        initSdk();
        SpipeData data = SpipeData.instance();
        refreshUserA();
        assertTrue(data.isLogin());
        assertFalse(data.isVisitorLogin());
        assertEquals("openA", data.getOpenId());
        assertEquals("tokenA", data.getAccessToken());
        assertEquals(7L, data.getUserId());
        assertEquals("13800000001", data.getMobile());
        assertEquals("openA", data.getLastLoginOpenId(app));

        refresh(user(14, 8L, "openB", "tokenB", null));
        assertTrue(data.isVisitorLogin());
        assertEquals("游客账号", data.getMobile());
        assertEquals("openB", data.getLastLoginOpenId(app));
        assertEquals(new HashSet<>(Arrays.asList("openA", "openB")), data.getUserIDs());

        data.loadData(app, "openA");
        assertTrue(data.isLogin());
        assertEquals("openA", data.getOpenId());
        assertEquals("tokenA", data.getAccessToken());
        assertEquals(12, data.getUidType());
        assertEquals(7L, data.getUserId());
        assertEquals("login-openA", data.getLoginId());
        assertEquals("13800000001", data.getMobile());
        data.loadData(app, "openB");
        assertEquals("tokenB", data.getAccessToken());
        assertTrue(data.isVisitorLogin());
        assertEquals(8L, data.getUserId());
    }

    // A stored card verify result survives a later profile refresh that saves all data
    @Test
    public void verifyResultSurvivesProfileRefresh() {
        initSdk();
        refreshUserA();
        SpipeData.instance().saveUserVerifyCardID(true);
        refresh(user(12, 7L, "openA", "tokenA2", "13800000001"));
        assertTrue(SpipeData.instance().needUserVerifyCardID());
    }

    static UserInfo user(int type, long id, String openId, String token, String mobile) {
        UserInfo info = new UserInfo();
        info.userType = type;
        info.userId = id;
        info.openId = openId;
        info.accessToken = token;
        info.loginId = "login-" + openId;
        if (mobile != null) {
            info.profile = new UserInfo.UserProfile();
            info.profile.mobile = mobile;
        }
        return info;
    }

    /** The login reply of user A: type 12, id 7, open id openA, token tokenA, mobile 13800000001. */
    static void refreshUserA() {
        refresh(user(12, 7L, "openA", "tokenA", "13800000001"));
    }

    static void refresh(UserInfo info) {
        SpipeData.instance().onUserInfoRefreshed(Message.obtain(null, SpipeData.MSG_USER_INFO_OK, info), false);
    }
}
