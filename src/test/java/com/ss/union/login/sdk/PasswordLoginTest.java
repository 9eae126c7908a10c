/*
 * Drives the password login screen against the test server through Robolectric. A wrong password
 * brings an alert offering SMS login. Declining it and retrying with the right password brings a
 * captcha dialog, and its correct answer finishes the login. The shared helper
 * captchaAfterWrongPassword performs that decline-and-retry step, so every caller must first add
 * its account with the password "right-pw" and type a wrong one. The tests also check that bad
 * form input is refused locally, and that the screen's lifecycle keeps a restored captcha dialog
 * on screen.
 */
package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.union.core.base.AbsFragment;
import com.ss.union.login.sdk.activity.MobileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PasswordLoginTest extends LoginScreensTestBase {

    // Job 4: a wrong password offers SMS login; the next try demands the captcha, whose answer logs in
    @Test
    public void wrongPasswordThenCaptchaLogsIn() throws Exception {
        initSdk();
        server.addAccount("13800000004", "right-pw");
        LoginResult result = new LoginResult();
        MobileActivity screen = tryLogin(result);
        toPasswordScreen(screen);
        enterPassword(screen, "13800000004", "wrong-pw");
        // The helper retypes "right-pw", so the captcha is demanded even though the second
        // password is correct.
        View captcha = captchaAfterWrongPassword(screen);
        ((TextView) view(captcha, "captcha_edit")).setText(server.lastCaptchaAnswer());
        click(view(captcha, "ok"));
        returnResult(screen);
        assertNull(result.error);
        // A password login reports user type 12, the same value SMS login reports elsewhere.
        assertEquals(12, result.userType);
        assertFalse(result.openId.isEmpty());
    }

    // The captcha dialog refuses an empty answer, "change" shows a new image, a wrong answer brings a new challenge
    @Test
    public void captchaDialogRefreshesAndRetries() throws Exception {
        initSdk();
        server.addAccount("13800000044", "right-pw");
        // Flow type 2 opens the password screen directly, so enterPassword can run without passing
        // through the select screen.
        MobileActivity screen = openScreen(2);
        enterPassword(screen, "13800000044", "wrong-pw");
        View captcha = captchaAfterWrongPassword(screen);
        // The answer field is still empty here, so the dialog shows the empty-captcha toast
        // instead of sending.
        click(view(captcha, "ok"));
        assertEquals(string("error_captcha_empty"), ShadowToast.getTextOfLatestToast());
        ImageView image = view(captcha, "captcha");
        // waitFor compares by identity, so "change" must set a new Drawable object and not only
        // refresh the old one.
        Drawable old = image.getDrawable();
        click(view(captcha, "change_btn"));
        waitFor(() -> image.getDrawable() != old);
        ((TextView) view(captcha, "captcha_edit")).setText("x");
        // The current dialog is captured so the wait can tell when a different captcha dialog has
        // replaced it after the wrong answer "x".
        Dialog first = dialog();
        click(view(captcha, "ok"));
        waitFor(() -> dialog() != null && dialog() != first);
        View again = dialog().getWindow().getDecorView();
        ((TextView) view(again, "captcha_edit")).setText(server.lastCaptchaAnswer());
        click(view(again, "ok"));
        // Finishing the activity signals success, and its result intent carries the user type
        // under "user_type".
        waitFor(screen::isFinishing);
        assertEquals(12, shadowOf(screen).getResultIntent().getIntExtra("user_type", 0));
    }

    // The form sends nothing for an empty or short number or a password with Chinese characters
    @Test
    public void passwordFormRefusesBadInput() {
        initSdk();
        MobileActivity screen = openScreen(2);
        // Each case is number, password and the string key of the expected toast; "1380000" has
        // only seven digits.
        String[][] cases = {{"", "pw", "error_mobile_empty"}, {"1380000", "pw", "error_mobile_length"},
            {"13800000045", "密码pw", "error_password_chinese"}};
        for (String[] c : cases) {
            enterPassword(screen, c[0], c[1]);
            assertEquals(string(c[2]), ShadowToast.getTextOfLatestToast());
        }
        // No wrong-password or captcha dialog appeared, which shows none of the three attempts
        // reached the login request.
        assertNull(dialog());
        assertFalse(screen.isFinishing());
    }

    // A pause marks the password screen inactive; after recreation, "change" on the restored captcha does nothing
    @Test
    public void passwordScreenPausesAndRecreates() throws Exception {
        initSdk();
        server.addAccount("13800000046", "right-pw");
        ActivityController<MobileActivity> c = Robolectric.buildActivity(MobileActivity.class,
            new Intent(app, MobileActivity.class).putExtra("flow_type", 2)).setup();
        idle();
        // The fragment is fetched before the pause so that isActive can be read across the
        // lifecycle change.
        AbsFragment page = (AbsFragment) c.get().getSupportFragmentManager().findFragmentById(id("fragment_container"));
        c.pause();
        assertFalse(page.isActive());
        c.resume();
        enterPassword(c.get(), "13800000046", "wrong-pw");
        captchaAfterWrongPassword(c.get());
        // Recreating while the captcha is showing makes dialog() return the restored dialog on the
        // new activity.
        c.recreate();
        idle();
        Dialog captcha = dialog();
        click(view(captcha, "change_btn"));
        assertTrue(captcha.isShowing());
    }

    /** Dismisses the wrong-password dialog, retries with the right password and returns the captcha dialog. */
    private View captchaAfterWrongPassword(MobileActivity screen) throws Exception {
        waitFor(() -> dialog() != null);
        AlertDialog offer = (AlertDialog) dialog();
        // The alert shows the server's message text unchanged.
        assertEquals("wrong mobile number or password", shadowOf(offer).getMessage().toString());
        click(offer.getButton(DialogInterface.BUTTON_NEGATIVE));
        // The negative button declines the SMS offer and leaves the password screen with no
        // dialog.
        assertNull(dialog());
        type(screen, "password_input", "right-pw");
        click(view(screen, "login_btn"));
        waitFor(() -> dialog() != null);
        // A different dialog object shows that the captcha replaced the alert and not that the old
        // alert reappeared.
        assertNotSame(offer, dialog());
        return dialog().getWindow().getDecorView();
    }
}
