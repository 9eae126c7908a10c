package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class GuestLoginTest extends LoginScreens {

    // Job 2: guest login through the select and bind-tips screens reports user type 14
    @Test
    public void guestLoginThroughBindTips() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        initSdk();
        MobileActivity screen = tryLogin();
        view(screen, "visitor_login_rl").performClick();
        waitFor(() -> view(screen, "visitor_bind_NO") != null);
        assertTrue(SsGameApi.isLogin());
        view(screen, "visitor_bind_NO").performClick();
        returnResult(screen);
        assertEquals(1, calls);
        assertEquals(14, userType);
        assertFalse(loginId.isEmpty());
        assertFalse(openId.isEmpty());
    }

    // A guest account the server refuses (no device id) moves to the SMS screen with its error
    @Test
    public void refusedGuestMovesToSms() throws Exception {
        initSdk();
        Intent intent = new Intent(app, MobileActivity.class).putExtra("flow_type", 10);
        MobileActivity screen = Robolectric.buildActivity(MobileActivity.class, intent).setup().get();
        view(screen, "visitor_login_rl").performClick();
        waitFor(() -> view(screen, "tt_sms_login_phone_input") != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("errorCode:2 "));
        assertFalse(screen.isFinishing());
    }
}
