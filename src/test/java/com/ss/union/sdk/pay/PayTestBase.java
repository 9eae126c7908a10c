package com.ss.union.sdk.pay;

import android.app.Dialog;

import com.ss.union.login.sdk.LoginScreensTestBase;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.pay.Session.SSPaySession;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The pay tests' result recorder, and the screens they pass through: the SDK's guest login and
 * real-name verification, each started by the SDK for a result.
 */
public abstract class PayTestBase extends LoginScreensTestBase {
    protected final List<Integer> codes = new ArrayList<>();
    protected final SSPayCallback callback = (code, message) -> codes.add(code);

    // Inits the SDK and logs in as a guest from the game's activity
    protected LoginResult loginAsGuest() throws Exception {
        initSdk();
        setDeviceId();
        LoginResult result = new LoginResult();
        guestLogin(tryLogin(result));
        return result;
    }

    // Guest login on the login screen the SDK started, declining the phone binding it offers
    protected void guestLogin(MobileActivity login) throws Exception {
        toBindTips(login);
        view(login, "visitor_bind_NO").performClick();
        returnResult(login);
        // The login asks the stand-in for the real-name state: not verified, verification needed
        waitFor(() -> SpipeData.instance().needUserVerifyCardID() && SpipeData.instance().needUserMustVerifyCardID());
    }

    // The latest dialog once it is of this type and showing
    @SuppressWarnings("unchecked")
    protected <T extends Dialog> T waitForDialog(Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return (T) ShadowDialog.getLatestDialog();
    }

    // The session SSPayManager builds for a create_order reply of this way and sdk_info, as
    // CreateOrderTask gets it; the caller starts it behind the signature check
    protected SSPaySession session(int way, String sdkInfo) throws Exception {
        return SSPayManager.getInstance().createPaySession(game(), "{\"message\":\"success\",\"data\":{\"sdk_info\":"
                + sdkInfo + ",\"trade_info\":{\"way\":" + way + ",\"out_trade_no\":\"T1\",\"total_fee\":600,"
                + "\"tt_sign\":\"c2ln\",\"tt_sign_type\":\"RSA\"}}}", callback);
    }
}
