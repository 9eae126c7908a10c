package com.ss.union.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;

import com.ss.union.game.sdk.SsGameApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class PayFlowTest extends PayTestBase {

    // Job 10: a logged-in guest pays: real-name screen, unified order wait dialog (cancel -> -1),
    // cashier closed and the cancel confirmed (-1), a way confirmed -> safety check -> create_order
    // -> the signature check (toast error_param, no callback)
    @Test
    public void payRunsFromTheOrderToTheSignatureCheck() throws Exception {
        LoginResult login = loginAsGuest();
        assertTrue(SsGameApi.isLogin() && login.openId != null);

        SsGameApi.tryPay(game(), new PayRequestData("T1", "gold", 600), callback);
        verifyRealName();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(Arrays.asList(-1), codes);

        SsGameApi.tryPay(game(), new PayRequestData("T2", "gold", 600), callback);
        view(waitForDialog(PayMethodDialog.class), "close").performClick();
        view(waitForDialog(PayAlertDialog.class), "button_continue").performClick();
        view(waitForDialog(PayMethodDialog.class), "close").performClick();
        view(waitForDialog(PayAlertDialog.class), "button_cancle").performClick();
        assertEquals(Arrays.asList(-1, -1), codes);

        SsGameApi.tryPay(game(), new PayRequestData("T3", "gold", 600), callback);
        PayMethodDialog cashier = waitForDialog(PayMethodDialog.class);
        ((ViewGroup) view(cashier, "tt_pay_dialog_container")).getChildAt(0).performClick();
        view(cashier, "tt_pay_confirm").performClick();
        Dialog check = ShadowDialog.getLatestDialog();
        assertTrue(check instanceof PayEnvMonitorDialog && !cashier.isShowing());
        waitFor(() -> string("error_param").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(check.isShowing());
        assertEquals(2, codes.size());
    }
}
