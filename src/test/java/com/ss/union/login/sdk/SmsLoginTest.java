/*
 * Covers SMS-code login from the game's tryLogin and from the SMS screen started on its own. Both
 * tests read the code that the test server records for the number.
 */
package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.sdk.SdkResources;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SmsLoginTest extends LoginScreensTestBase {

    // Job 3: SMS-code login through the select and SMS screens reports user type 12
    @Test
    public void smsLoginReportsAccountUser() throws Exception {
        initSdk();
        LoginResult result = new LoginResult();
        loginBySms(result);
        assertNull(result.error);
        // calls counts how often the login listener ran, so a value of 1 shows that the result was
        // delivered exactly once.
        assertEquals(1, result.calls);
        assertEquals(12, result.userType);
        assertFalse(result.loginId.isEmpty());
        assertFalse(result.openId.isEmpty());
        assertTrue(result.userId > 0);
        assertTrue(SsGameApi.isLogin());
    }

    // Login waits for the agreement, and a wrong code shows the server's error and stays on the screen
    @Test
    public void smsLoginNeedsAgreementAndRightCode() throws Exception {
        initSdk();
        // Flow type 9 opens the SMS screen directly, with the phone input already present.
        MobileActivity screen = openScreen(9);
        type(screen, "tt_sms_login_phone_input", MOBILE);
        view(screen, "tt_sms_login_resend_btn_rl").performClick();
        // Waiting until the server has a code for the number ensures the send request arrived
        // before the code is read.
        waitFor(() -> server.lastSmsCode(MOBILE) != null);
        TextView code = view(screen, "tt_sms_login_code_input");
        code.setText(server.lastSmsCode(MOBILE));
        // With the agreement box not yet ticked, entering a correct code is refused locally with
        // the disagreement toast.
        view(screen, "tt_sms_login_enter_btn").performClick();
        assertEquals(app.getString(SdkResources.getStringId("error_user_agreement_disagree")), ShadowToast.getTextOfLatestToast());

        ((CheckBox) view(screen, "tt_sms_login_user_agreement_cb")).setChecked(true);
        // Picks a code that differs from the one sent: if the server sent "0000" it types "1111",
        // and for any other code it types "0000".
        code.setText(server.lastSmsCode(MOBILE).equals("0000") ? "1111" : "0000");
        view(screen, "tt_sms_login_enter_btn").performClick();
        // The server's refusal appears as a toast prefixed with its error code 3, and the user
        // stays signed out on the same screen.
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("errorCode:3 "));
        assertFalse(screen.isFinishing());
        assertFalse(SsGameApi.isLogin());
    }
}
