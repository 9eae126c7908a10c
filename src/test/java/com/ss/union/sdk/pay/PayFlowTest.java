/*
 * Drives the pay flow and its dialogs, checking which result codes reach the callback. The first
 * test pays as a logged-in guest and works through the real-name screen, the wait dialog, the
 * cashier with its cancel confirmation and the safety check. Each payment appends to the codes
 * list, so the asserted lists grow across that test. The second test builds the card, top-up and
 * cashier dialogs directly, with a parsed order and stub listeners.
 */
package com.ss.union.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.app.SpipeData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PayFlowTest extends PayTestBase {

    // Job 10: a logged-in guest pays: real-name screen, unified order wait dialog (cancel -> -1),
    // cashier closed and the cancel confirmed (-1), a way confirmed -> safety check -> create_order
    // -> the signature check (toast error_param, no callback)
    @Test
    public void payRunsFromTheOrderToTheSignatureCheck() throws Exception {
        LoginResult login = loginAsGuest();
        assertTrue(SsGameApi.isLogin() && login.openId != null);

        SsGameApi.tryPay(game(), new PayRequestData("T1", "gold", 600), callback);
        // The first pay opens the real-name screen; verifying there lets it go on to the unified
        // order and its wait dialog.
        verifyRealName();
        // Cancelling the wait dialog ends this pay with -1; idle lets the callback run before the
        // assertion.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(Arrays.asList(-1), codes);

        SsGameApi.tryPay(game(), new PayRequestData("T2", "gold", 600), callback);
        // Closing the cashier asks for confirmation. Continue reopens the cashier and reports
        // nothing, so only the second close, confirmed with cancel, adds a -1.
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
        // The create_order reply fails the signature check: a toast and a closed check dialog, but
        // no callback, so codes keeps its two entries.
        waitFor(() -> string("error_param").equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(check.isShowing());
        assertEquals(2, codes.size());
    }

    // Job 10's dialogs: an amount tap or a confirm with an empty field keeps the card or top-up
    // dialog open; a filled confirm closes it and hands the request on. The cashier's confirm
    // with nothing picked and saved way 1 sends the first way offered (way 1 needs an app not
    // installed here)
    @Test
    public void dialogsKeepInputAndSendAnOfferedWay() throws Exception {
        initSdk();
        PayRequestData request = new PayRequestData("T1", "gold", 600);
        // The order offers ways 1 and 2, with sub_way 1; all three dialogs below share this
        // request.
        request.parseOrderResponse(new JSONObject("{\"prepay_id\":\"p1\",\"ways\":[1,2],\"sub_way\":1}"));
        List<Object> got = new ArrayList<>();
        PayCardDialog.CardDialogListener listener = new PayCardDialog.CardDialogListener() {
            public void onDialogClosed(Activity activity, PayRequestData data) { }
            public void onConfirmed(Activity activity, PayRequestData data) { got.add(data); }
        };
        PayCardDialog card = new PayCardDialog(game(), request, listener);
        PayTopupDialog topup = new PayTopupDialog(game(), request, listener, Arrays.asList(10, 20));
        // PayTopupDialog is handled as a PayCardDialog, so one loop checks both; the top-up first
        // gets a tap on its second amount, which must not confirm by itself.
        for (PayCardDialog dialog : Arrays.asList(card, topup)) {
            dialog.show();
            if (dialog == topup) {
                ((ViewGroup) view(dialog, "topup_line_wraplineflow")).getChildAt(1).performClick();
            }
            // With only the number filled, confirm keeps the dialog open and calls nothing; once
            // the password is filled it closes and hands on the same request.
            dialog.numberInput.setText("123");
            dialog.confirmButton.performClick();
            assertTrue(dialog.isShowing() && got.isEmpty());
            dialog.passwordInput.setText("456");
            dialog.confirmButton.performClick();
            assertFalse(dialog.isShowing());
            assertEquals(Arrays.asList(request), got);
            // Emptied so the next dialog, and the cashier, are checked from nothing.
            got.clear();
        }

        // Way 1 needs an app not installed here, so a confirm with nothing picked sends 2 from the
        // offered [1, 2].
        SpipeData.instance().saveUserPayWay(1);
        PayMethodDialog cashier = new PayMethodDialog(game(), request, new PayMethodDialog.PayMethodListener() {
            public void onDialogClosed(Activity activity, PayRequestData data) { }
            public void onPayWaySelected(Activity activity, int way, PayRequestData data) { got.add(way); }
            public void trackEvent(String type, String name, int index) { }
        });
        cashier.show();
        view(cashier, "tt_pay_confirm").performClick();
        assertEquals(Arrays.asList(2), got);
    }
}
