package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SavedSessionTest extends LoginScreensTestBase {
    final List<Boolean> logouts = new ArrayList<>();

    void logout(boolean showToast) throws Exception {
        SsGameApi.tryLogout(logouts::add, showToast);
        waitFor(() -> !logouts.isEmpty());
    }

    // Job 5: with a saved session tryLogin shows the auto-login screen, which logs in by itself
    // after its delay with the saved ids; job 9: logout then reports success and ends the login
    @Test
    public void autoLoginThenLogout() throws Exception {
        initSdk();
        LoginResult result = new LoginResult();
        loginBySms(result);
        String savedLogin = result.loginId;
        long savedUser = result.userId;
        String savedOpen = result.openId;

        MobileActivity screen = tryLogin(result);
        assertEquals(string("sdk_login_mobile_auto", "139****5678"), ((TextView) view(screen, "auto_user_tv")).getText().toString());
        idleFor(1500);
        returnResult(screen);
        assertNull(result.error);
        assertEquals(2, result.calls);
        assertEquals(savedLogin, result.loginId);
        assertEquals(savedUser, result.userId);
        assertEquals(savedOpen, result.openId);
        assertEquals(12, result.userType);

        logout(true);
        assertEquals(Boolean.TRUE, logouts.get(0));
        assertFalse(SsGameApi.isLogin());
        assertEquals(string("ss_logout_success"), ShadowToast.getTextOfLatestToast());
        // The next start's load keeps the user signed out
        SpipeData.instance().loadData(SpipeData.instance().getContext(), savedOpen);
        assertFalse(SsGameApi.isLogin());
    }

    // An unreachable server fails the logout and keeps the session; a server that no longer knows
    // the login ends it at auto login, which moves to the SMS screen without a callback
    @Test
    public void lostSessionFallsBackToSms() throws Exception {
        initSdk();
        LoginResult result = new LoginResult();
        loginBySms(result);
        server.stop();
        logout(false);
        assertEquals(Boolean.FALSE, logouts.get(0));
        assertTrue(SsGameApi.isLogin());

        // A fresh stand-in server, which knows no login
        startServer();
        MobileActivity screen = tryLogin(result);
        idleFor(1500);
        waitFor(() -> view(screen, "tt_sms_login_phone_input") != null);
        assertFalse(SsGameApi.isLogin());
        assertFalse(screen.isFinishing());
        assertEquals(1, result.calls);
        assertNull(result.error);
    }
}
