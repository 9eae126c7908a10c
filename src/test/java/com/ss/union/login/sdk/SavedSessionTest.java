package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.stub.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SavedSessionTest extends LoginScreens {
    final List<Boolean> logouts = new ArrayList<>();

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void logout(boolean showToast) throws Exception {
        SsGameApi.tryLogout(logouts::add, showToast);
        waitFor(() -> !logouts.isEmpty());
    }

    // Job 5: with a saved session tryLogin shows the auto-login screen, which logs in by itself
    // after its delay with the saved ids; job 9: logout then reports success and ends the login
    @Test
    public void autoLoginThenLogout() throws Exception {
        initSdk();
        loginBySms();
        String savedLogin = loginId;
        long savedUser = userId;
        String savedOpen = openId;

        MobileActivity screen = tryLogin();
        assertEquals(string("sdk_login_mobile_auto", "139****5678"), ((TextView) view(screen, "auto_user_tv")).getText().toString());
        idleFor(1500);
        returnResult(screen);
        assertEquals(2, calls);
        assertEquals(savedLogin, loginId);
        assertEquals(savedUser, userId);
        assertEquals(savedOpen, openId);
        assertEquals(12, userType);

        logout(true);
        assertEquals(Boolean.TRUE, logouts.get(0));
        assertFalse(SsGameApi.isLogin());
        assertEquals(string("ss_logout_success"), ShadowToast.getTextOfLatestToast());
    }

    // An unreachable server fails the logout and keeps the session; a server that no longer knows
    // the login ends it at auto login, which moves to the SMS screen without a callback
    @Test
    public void lostSessionFallsBackToSms() throws Exception {
        initSdk();
        loginBySms();
        server.stop();
        logout(false);
        assertEquals(Boolean.FALSE, logouts.get(0));
        assertTrue(SsGameApi.isLogin());

        server = new StubServer();
        server.start(0);
        System.setProperty("ss.union.server", server.address());
        MobileActivity screen = tryLogin();
        idleFor(1500);
        waitFor(() -> view(screen, "tt_sms_login_phone_input") != null);
        assertFalse(SsGameApi.isLogin());
        assertFalse(screen.isFinishing());
        assertEquals(1, calls);
    }
}
