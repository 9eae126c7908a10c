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
        initSdk();
        initHost();
        SsGameApi.tryLogin(host, 1, login);
        guestLogin();
        assertTrue(SsGameApi.isLogin() && loggedIn != null);

        SsGameApi.tryPay(host, new PayRequestData("T1", "gold", 600), callback);
        verifyRealName();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(Arrays.asList(-1), codes);

        SsGameApi.tryPay(host, new PayRequestData("T2", "gold", 600), callback);
        dialog(PayMethodDialog.class).findViewById(id("close")).performClick();
        dialog(PayAlertDialog.class).findViewById(id("button_continue")).performClick();
        dialog(PayMethodDialog.class).findViewById(id("close")).performClick();
        dialog(PayAlertDialog.class).findViewById(id("button_cancle")).performClick();
        assertEquals(Arrays.asList(-1, -1), codes);

        SsGameApi.tryPay(host, new PayRequestData("T3", "gold", 600), callback);
        PayMethodDialog cashier = dialog(PayMethodDialog.class);
        ((ViewGroup) cashier.findViewById(id("tt_pay_dialog_container"))).getChildAt(0).performClick();
        cashier.findViewById(id("tt_pay_confirm")).performClick();
        Dialog check = ShadowDialog.getLatestDialog();
        assertTrue(check instanceof PayEnvMonitorDialog && !cashier.isShowing());
        waitFor(() -> text("error_param").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(check.isShowing());
        assertEquals(2, codes.size());
    }
}
