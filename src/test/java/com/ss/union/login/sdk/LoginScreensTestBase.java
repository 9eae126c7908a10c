package com.ss.union.login.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.ss.union.SdkTestBase;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.network.ResourceLookup;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Drives the login screens the game's activity starts, as a user would. */
abstract class LoginScreensTestBase extends SdkTestBase {
    protected Activity game;

    /** What a StatusCallback was told. */
    static class Result implements StatusCallback {
        String openId;
        int userType;
        Exception error;

        @Override
        public void onSuccess(String loginId, long userId, String openId, int userType) {
            this.openId = openId;
            this.userType = userType;
        }

        @Override
        public void onException(Exception e) {
            error = e;
        }
    }

    @Before
    public void startGame() {
        initSdk();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    static <T extends View> T view(View root, String name) {
        return root.findViewById(ResourceLookup.getInstance().getId("id", name));
    }

    static <T extends View> T view(Activity a, String name) {
        return view(a.getWindow().getDecorView(), name);
    }

    /** The newest dialog on screen other than a loading one, or null. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && !(shown.get(i) instanceof ProgressDialog)) {
                return shown.get(i);
            }
        }
        return null;
    }

    static void click(View v) {
        v.performClick();
        idle();
    }

    static void type(Activity a, String name, String text) {
        ((TextView) view(a, name)).setText(text);
    }

    /** Runs the screen the game's activity started for a result. */
    protected MobileActivity screen() {
        ShadowActivity.IntentForResult started = shadowOf(game).peekNextStartedActivityForResult();
        MobileActivity a = Robolectric.buildActivity(MobileActivity.class, started.intent).setup().get();
        idle();
        return a;
    }

    /** Waits until the screen finishes and hands its result back to the game's activity. */
    protected void returnResult(MobileActivity a) throws Exception {
        waitFor(a::isFinishing);
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        idle();
    }

    /** From the select screen to the password screen, through the SMS screen's link. */
    static void toPasswordScreen(MobileActivity a) {
        click(view(a, "mobile_login_rl"));
        click(view(a, "tt_sms_login_by_mobile"));
    }

    /** Types the number and password on the password screen and taps login. */
    static void enterPassword(MobileActivity a, String mobile, String password) {
        type(a, "mobile_input", mobile);
        type(a, "password_input", password);
        click(view(a, "login_btn"));
    }

    /** Logs in with a password through the screens tryLogin opens. */
    protected Result login(String mobile, String password) throws Exception {
        Result r = new Result();
        SsGameApi.tryLogin(game, 1, r);
        MobileActivity a = screen();
        toPasswordScreen(a);
        enterPassword(a, mobile, password);
        returnResult(a);
        return r;
    }
}
