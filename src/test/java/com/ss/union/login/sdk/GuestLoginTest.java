package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GuestLoginTest extends LoginScreensTestBase {

    // Job 2: guest login through the select and bind-tips screens reports user type 14
    @Test
    public void guestLoginThroughBindTips() throws Exception {
        setDeviceId();
        initSdk();
        LoginResult result = new LoginResult();
        MobileActivity screen = tryLogin(result);
        toBindTips(screen);
        assertTrue(SsGameApi.isLogin());
        view(screen, "visitor_bind_NO").performClick();
        returnResult(screen);
        assertNull(result.error);
        assertEquals(1, result.calls);
        assertEquals(14, result.userType);
        assertFalse(result.loginId.isEmpty());
        assertFalse(result.openId.isEmpty());
    }

    // A guest account the server refuses (no device id) moves to the SMS screen with its error
    @Test
    public void refusedGuestMovesToSms() throws Exception {
        initSdk();
        MobileActivity screen = openScreen(10);
        view(screen, "visitor_login_rl").performClick();
        waitFor(() -> view(screen, "tt_sms_login_phone_input") != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("errorCode:2 "));
        assertFalse(screen.isFinishing());
    }
}
