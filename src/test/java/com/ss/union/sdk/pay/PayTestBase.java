package com.ss.union.sdk.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.ss.union.SdkTestBase;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.network.ResourceLookup;
import com.ss.union.sdk.pay.Session.SSPaySession;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay tests' host activity and result recorder, and the screens they pass through: the SDK's
 * guest login and real-name verification, each started by the SDK for a result.
 */
public abstract class PayTestBase extends SdkTestBase {
    protected Activity host;
    protected final List<Integer> codes = new ArrayList<>();
    protected final SSPayCallback callback = (code, message) -> codes.add(code);
    protected String loggedIn;
    protected final StatusCallback login = new StatusCallback() {
        @Override
        public void onSuccess(String loginId, long userId, String openId, int userType) {
            loggedIn = openId;
        }

        @Override
        public void onException(Exception e) {
        }
    };
    private Intent started;

    // The game's activity; guest login needs the device id
    protected void initHost() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected static int id(String name) {
        return ResourceLookup.getInstance().getId("id", name);
    }

    protected String text(String name) {
        return app.getString(ResourceLookup.getInstance().getId("string", name));
    }

    // Runs the screen the host was last asked to start for a result
    protected <T extends Activity> ActivityController<T> screen(Class<T> type) {
        started = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, started).setup();
    }

    // Waits for the screen to finish and hands its result back to the host
    protected void handBack(Activity screen) throws Exception {
        waitFor(screen::isFinishing);
        shadowOf(host).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    // Guest login on the login screen the SDK started, declining the phone binding it offers
    protected void guestLogin() throws Exception {
        Activity login = screen(MobileActivity.class).get();
        login.findViewById(id("visitor_login_rl")).performClick();
        waitFor(() -> login.findViewById(id("visitor_bind_NO")) != null);
        login.findViewById(id("visitor_bind_NO")).performClick();
        handBack(login);
        // The login asks the stand-in for the real-name state: not verified, verification needed
        waitFor(() -> SpipeData.instance().needUserVerifyCardID() && SpipeData.instance().needUserMustVerifyCardID());
    }

    // Real-name verification on the screen the SDK started
    protected void verifyRealName() throws Exception {
        Activity verify = screen(MobileActivity.class).get();
        ((TextView) verify.findViewById(id("name_input"))).setText("Li Lei");
        ((TextView) verify.findViewById(id("card_id_input"))).setText("11010519491231002X");
        verify.findViewById(id("card_id_verify")).performClick();
        handBack(verify);
    }

    // The latest dialog once it is of this type and showing
    @SuppressWarnings("unchecked")
    protected <T extends Dialog> T dialog(Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return (T) ShadowDialog.getLatestDialog();
    }

    // The session SSPayManager builds for a create_order reply of this way and sdk_info, as
    // CreateOrderTask gets it; the caller starts it behind the signature check
    protected SSPaySession session(int way, String sdkInfo) throws Exception {
        return SSPayManager.getInstance().createPaySession(host, "{\"message\":\"success\",\"data\":{\"sdk_info\":"
                + sdkInfo + ",\"trade_info\":{\"way\":" + way + ",\"out_trade_no\":\"T1\",\"total_fee\":600,"
                + "\"tt_sign\":\"c2ln\",\"tt_sign_type\":\"RSA\"}}}", callback);
    }
}
