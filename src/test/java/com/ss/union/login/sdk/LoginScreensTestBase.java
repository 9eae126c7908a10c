package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ss.union.SdkTestBase;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Drives the login screens the game's activity starts, as a user would. */
public abstract class LoginScreensTestBase extends SdkTestBase {
    protected static final String MOBILE = "13912345678";

    /** SsGameApi.tryLogin from the game; returns the login screen it started, set up. */
    protected MobileActivity tryLogin(LoginResult result) {
        SsGameApi.tryLogin(game(), 1, result);
        return screen();
    }

    /** The SDK's screen for this flow, started on its own. */
    protected MobileActivity openScreen(int flowType) {
        Intent intent = new Intent(app, MobileActivity.class).putExtra("flow_type", flowType);
        MobileActivity screen = Robolectric.buildActivity(MobileActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    /** From the select screen to the password screen, through the SMS screen's link. */
    protected static void toPasswordScreen(MobileActivity screen) {
        click(view(screen, "mobile_login_rl"));
        click(view(screen, "tt_sms_login_by_mobile"));
    }

    /** Types the number and password on the password screen and taps login. */
    protected static void enterPassword(MobileActivity screen, String mobile, String password) {
        type(screen, "mobile_input", mobile);
        type(screen, "password_input", password);
        click(view(screen, "login_btn"));
    }

    /** Logs in with a password through the screens tryLogin opens. */
    protected LoginResult login(String mobile, String password) throws Exception {
        LoginResult result = new LoginResult();
        MobileActivity screen = tryLogin(result);
        toPasswordScreen(screen);
        enterPassword(screen, mobile, password);
        returnResult(screen);
        return result;
    }

    /** Logs in with an SMS code through select → SMS screen, checking its empty-number error and countdown. */
    protected void loginBySms(LoginResult result) throws Exception {
        MobileActivity screen = tryLogin(result);
        click(view(screen, "mobile_login_rl"));
        TextView phone = view(screen, "tt_sms_login_phone_input");
        phone.setText("");
        view(screen, "tt_sms_login_resend_btn_rl").performClick();
        assertEquals(string("error_mobile_empty"), ShadowToast.getTextOfLatestToast());
        phone.setText(MOBILE);
        view(screen, "tt_sms_login_resend_btn_rl").performClick();
        TextView resend = view(screen, "tt_sms_login_resend_btn");
        waitFor(() -> !resend.isEnabled());
        assertEquals(string("resend_info_time", 60L), resend.getText().toString());
        type(screen, "tt_sms_login_code_input", server.lastSmsCode(MOBILE));
        ((CheckBox) view(screen, "tt_sms_login_user_agreement_cb")).setChecked(true);
        view(screen, "tt_sms_login_enter_btn").performClick();
        returnResult(screen);
    }

    /** Taps guest login on the select screen and waits for the guest's bind tips. */
    protected static void toBindTips(MobileActivity screen) throws Exception {
        click(view(screen, "visitor_login_rl"));
        waitFor(() -> view(screen, "visitor_bind_NO") != null);
    }

    /** Verifies a valid name and ID number on the real-name screen the SDK started; returns that screen. */
    protected MobileActivity verifyRealName() throws Exception {
        MobileActivity screen = screen();
        type(screen, "name_input", "张三");
        type(screen, "card_id_input", "11010519491231002X");
        click(view(screen, "card_id_verify"));
        returnResult(screen);
        return screen;
    }
}
