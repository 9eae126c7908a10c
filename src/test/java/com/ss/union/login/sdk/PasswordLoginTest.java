package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.network.ResourceLookup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PasswordLoginTest extends LoginScreensTestBase {

    // Job 4: a wrong password offers SMS login; the next try demands the captcha, whose answer logs in
    @Test
    public void wrongPasswordThenCaptchaLogsIn() throws Exception {
        server.addAccount("13800000004", "right-pw");
        Result r = new Result();
        SsGameApi.tryLogin(game, 1, r);
        MobileActivity a = screen();
        toPasswordScreen(a);
        enterPassword(a, "13800000004", "wrong-pw");
        View captcha = captchaAfterWrongPassword(a);
        ((TextView) view(captcha, "captcha_edit")).setText(server.lastCaptchaAnswer());
        click(view(captcha, "ok"));
        returnResult(a);
        assertNull(r.error);
        assertEquals(12, r.userType);
        assertFalse(r.openId.isEmpty());
    }

    // The captcha dialog refuses an empty answer, "change" shows a new image, a wrong answer brings a new challenge
    @Test
    public void captchaDialogRefreshesAndRetries() throws Exception {
        server.addAccount("13800000044", "right-pw");
        MobileActivity a = open();
        enterPassword(a, "13800000044", "wrong-pw");
        View captcha = captchaAfterWrongPassword(a);
        click(view(captcha, "ok"));
        assertEquals(string("error_captcha_empty"), ShadowToast.getTextOfLatestToast());
        ImageView image = view(captcha, "captcha");
        Drawable old = image.getDrawable();
        click(view(captcha, "change_btn"));
        waitFor(() -> image.getDrawable() != old);
        ((TextView) view(captcha, "captcha_edit")).setText("x");
        Dialog first = dialog();
        click(view(captcha, "ok"));
        waitFor(() -> dialog() != null && dialog() != first);
        View again = dialog().getWindow().getDecorView();
        ((TextView) view(again, "captcha_edit")).setText(server.lastCaptchaAnswer());
        click(view(again, "ok"));
        waitFor(a::isFinishing);
        assertEquals(12, shadowOf(a).getResultIntent().getIntExtra("user_type", 0));
    }

    // The form sends nothing for an empty or short number or a password with Chinese characters
    @Test
    public void passwordFormRefusesBadInput() {
        MobileActivity a = open();
        String[][] cases = {{"", "pw", "error_mobile_empty"}, {"1380000", "pw", "error_mobile_length"},
            {"13800000045", "密码pw", "error_password_chinese"}};
        for (String[] c : cases) {
            type(a, "mobile_input", c[0]);
            type(a, "password_input", c[1]);
            click(view(a, "login_btn"));
            assertEquals(string(c[2]), ShadowToast.getTextOfLatestToast());
        }
        assertNull(dialog());
        assertFalse(a.isFinishing());
    }

    /** The password screen on its own (flow 2). */
    private MobileActivity open() {
        Intent intent = new Intent(app, MobileActivity.class).putExtra("flow_type", 2);
        MobileActivity a = Robolectric.buildActivity(MobileActivity.class, intent).setup().get();
        idle();
        return a;
    }

    /** Dismisses the wrong-password dialog, retries with the right password and returns the captcha dialog. */
    private View captchaAfterWrongPassword(MobileActivity a) throws Exception {
        waitFor(() -> dialog() != null);
        AlertDialog offer = (AlertDialog) dialog();
        assertEquals("wrong mobile number or password", shadowOf(offer).getMessage().toString());
        click(offer.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertNull(dialog());
        type(a, "password_input", "right-pw");
        click(view(a, "login_btn"));
        waitFor(() -> dialog() != null);
        assertNotSame(offer, dialog());
        return dialog().getWindow().getDecorView();
    }

    private String string(String name) {
        return app.getString(ResourceLookup.getInstance().getId("string", name));
    }
}
