/*
 * Signs in as the device's guest and goes to the bind tips. Binding a number that already has an
 * account is refused with a toast and leaves the screen open. A number without an account is then
 * bound with the code the stub server sent. The login result reports user type 12 and the guest's
 * open id, and after logout this device's guest login is refused.
 */
package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BindPhoneTest extends LoginScreensTestBase {

    // Job 7: a guest binds a number from the bind tips and comes back as a type-12 user; the device's guest is then bound
    @Test
    public void guestBindsPhoneNumber() throws Exception {
        initSdk();
        // Guest login needs a device id. It is set after init but before the login screen starts.
        setDeviceId();
        LoginResult r = new LoginResult();
        MobileActivity a = tryLogin(r);
        toBindTips(a);
        assertTrue(SpipeData.instance().isVisitorLogin());
        String guest = SpipeData.instance().getOpenId();
        click(view(a, "visitor_bind_YES"));
        // A number that has an account is refused
        server.addAccount("13800000070", "pw");
        type(a, "tt_sms_bind_phone_input", "13800000070");
        type(a, "tt_sms_bind_code_input", "1234");
        ((CheckBox) view(a, "tt_bind_agreement_cb")).setChecked(true);
        click(view(a, "tt_sms_bind_enter_btn"));
        waitFor(() -> "errorCode:7 this mobile number already has an account".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());

        type(a, "tt_sms_bind_phone_input", "13800000007");
        click(view(a, "tt_sms_bind_resend_btn"));
        waitFor(() -> server.lastSmsCode("13800000007") != null);
        // The typed code is the one the stub server last sent to this number, so it matches what
        // the server expects.
        type(a, "tt_sms_bind_code_input", server.lastSmsCode("13800000007"));
        click(view(a, "tt_sms_bind_enter_btn"));
        returnResult(a);
        assertEquals(12, r.userType);
        // Binding keeps the guest's open id, so it is the same account, no longer a visitor.
        assertEquals(guest, r.openId);
        assertFalse(SpipeData.instance().isVisitorLogin());

        // Signed out, this device's guest login is refused
        SsGameApi.tryLogout(null, false);
        waitFor(() -> !SsGameApi.isLogin());
        MobileActivity again = tryLogin(new LoginResult());
        click(view(again, "visitor_login_rl"));
        waitFor(() -> "该设备已经被绑定,请使用绑定的账号进行登录".equals(ShadowToast.getTextOfLatestToast()));
    }
}
