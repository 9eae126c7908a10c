package com.ss.union.sdk.pay;

import static org.junit.Assert.assertEquals;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;

import org.junit.Test;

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
}
