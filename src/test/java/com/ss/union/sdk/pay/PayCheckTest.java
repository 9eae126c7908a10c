package com.ss.union.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class PayCheckTest extends PayTestBase {

    // Job 10's error paths: the real-name screen closed while verification is required (2), then
    // after verifying the argument checks (103 empty subject / trade no / fee, 105 subject over
    // 128 chars) and a unified_order error from the stand-in (bad token -> 1)
    @Test
    public void payErrorsReachTheCallback() throws Exception {
        loginAsGuest();

        SsGameApi.tryPay(game(), new PayRequestData("T1", "gold", 600), callback);
        MobileActivity verify = screen();
        view(verify, "close_card_verify_iv").performClick();
        view(waitForDialog(PayCommonDialog.class), "button_cancle").performClick();
        returnResult(verify);
        assertEquals(Arrays.asList(2), codes);

        SsGameApi.tryPay(game(), new PayRequestData("T1", "", 600), callback);
        verifyRealName();
        SsGameApi.tryPay(game(), new PayRequestData("", "gold", 600), callback);
        SsGameApi.tryPay(game(), new PayRequestData("T1", "gold", 0), callback);
        SsGameApi.tryPay(game(), new PayRequestData("T1", new String(new char[129]).replace('\0', 'x'), 600), callback);
        SSPayManager.getInstance().setAccessToken("expired");
        SsGameApi.tryPay(game(), new PayRequestData("T1", "gold", 600), callback);
        waitFor(() -> codes.size() == 6);
        assertEquals(Arrays.asList(2, 103, 103, 103, 105, 1), codes);
    }

    // A unified order reply the cashier cannot show (no data, e.g.) reports -2 and closes the
    // wait dialog; a create_order result after the weakly held callback is gone reports nothing
    @Test
    public void orderResultsWithTheCashierOrCallbackGone() throws Exception {
        initSdk();
        // No token: the callback is kept while the SDK's login runs
        SSPayManager.getInstance().pay(game(), new PayRequestData("T1", "gold", 600), callback);
        SSPayManager.UnifiedOrderTask unified = SSPayManager.getInstance().new UnifiedOrderTask(game());
        unified.onPreExecute();
        Dialog wait = ShadowDialog.getLatestDialog();
        unified.onUnifiedOrderResult(new PayRequestData("T1", "gold", 600));
        assertEquals(Arrays.asList(-2), codes);
        assertFalse(wait.isShowing());

        SSPayCallback lost = new SSPayCallback() {
            @Override
            public void onPayResult(int code, String message) {
                codes.add(code);
            }
        };
        CreateOrderTask task = new CreateOrderTask(game(), lost, null);
        WeakReference<SSPayCallback> ref = new WeakReference<>(lost);
        lost = null;
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        PayRequestData failed = new PayRequestData("T1", "gold", 600);
        failed.setErrorCode(109);
        task.onCreateOrderResult(failed);
        task.onCreateOrderResult(null);
        assertEquals(Arrays.asList(-2), codes);
    }
}
