package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ss.union.SdkTestBase;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.network.ResourceLookup;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Drives the login screens from a plain game activity the way a game and its user do, and keeps
 * what the game's StatusCallback got.
 */
abstract class LoginScreens extends SdkTestBase {
    static final String MOBILE = "13912345678";

    Activity game;
    ShadowActivity.IntentForResult request;
    int calls;
    String loginId;
    long userId;
    String openId;
    int userType;

    final StatusCallback callback = new StatusCallback() {
        @Override
        public void onSuccess(String l, long u, String o, int t) {
            calls++;
            loginId = l;
            userId = u;
            openId = o;
            userType = t;
        }

        @Override
        public void onException(Exception e) {
            throw new AssertionError(e);
        }
    };

    @SuppressWarnings("unchecked")
    static <T extends View> T view(Activity activity, String name) {
        return (T) activity.findViewById(ResourceLookup.getInstance().getId("id", name));
    }

    String string(String name, Object... args) {
        return app.getString(ResourceLookup.getInstance().getId("string", name), args);
    }

    /** SsGameApi.tryLogin from the game; returns the login screen it started, set up. */
    MobileActivity tryLogin() {
        if (game == null) {
            game = Robolectric.buildActivity(Activity.class).setup().get();
        }
        SsGameApi.tryLogin(game, 1, callback);
        request = shadowOf(game).getNextStartedActivityForResult();
        MobileActivity screen = Robolectric.buildActivity(MobileActivity.class, request.intent).setup().get();
        idle();
        return screen;
    }

    /** Waits for the screen to finish and hands its result back to the game. */
    void returnResult(MobileActivity screen) throws Exception {
        waitFor(screen::isFinishing);
        shadowOf(game).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** Logs in with an SMS code through select → SMS screen, checking its empty-number error and countdown. */
    void loginBySms() throws Exception {
        MobileActivity screen = tryLogin();
        view(screen, "mobile_login_rl").performClick();
        idle();
        TextView phone = view(screen, "tt_sms_login_phone_input");
        phone.setText("");
        view(screen, "tt_sms_login_resend_btn_rl").performClick();
        assertEquals(string("error_mobile_empty"), ShadowToast.getTextOfLatestToast());
        phone.setText(MOBILE);
        view(screen, "tt_sms_login_resend_btn_rl").performClick();
        TextView resend = view(screen, "tt_sms_login_resend_btn");
        waitFor(() -> !resend.isEnabled());
        assertEquals(string("resend_info_time", 60L), resend.getText().toString());
        ((TextView) view(screen, "tt_sms_login_code_input")).setText(server.lastSmsCode(MOBILE));
        ((CheckBox) view(screen, "tt_sms_login_user_agreement_cb")).setChecked(true);
        view(screen, "tt_sms_login_enter_btn").performClick();
        returnResult(screen);
    }
}
