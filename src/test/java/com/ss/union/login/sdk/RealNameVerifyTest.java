package com.ss.union.login.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.pay.PayRequestData;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class RealNameVerifyTest extends LoginScreensTestBase {

    // Job 8: a pay needing real-name verification: a bad ID shows the error, closing refuses the pay (code 2), a good ID verifies
    @Test
    public void verificationBeforePay() throws Exception {
        initSdk();
        server.addAccount("13800000008", "pw-8");
        login("13800000008", "pw-8");
        waitFor(() -> SpipeData.instance().needUserMustVerifyCardID());
        int[] payCode = {0};
        SsGameApi.tryPay(game(), new PayRequestData("order-8", "gems", 600), (code, message) -> payCode[0] = code);
        MobileActivity a = screen();
        type(a, "name_input", "张三");
        type(a, "card_id_input", "110105194912310021");
        click(view(a, "card_id_verify"));
        assertEquals(View.VISIBLE, view(a, "card_id_verify_input_error").getVisibility());
        // The server refuses a name it finds too long
        type(a, "name_input", "张三张三张三张三张三张三张三张三张三张三张三张三张三张三张三张");
        type(a, "card_id_input", "11010519491231002X");
        click(view(a, "card_id_verify"));
        waitFor(() -> "认证失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // The failure takes the loading dialog away
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // So does a server out of reach
        ShadowToast.reset();
        server.stop();
        click(view(a, "card_id_verify"));
        waitFor(() -> "认证失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        server.start(0);
        System.setProperty("ss.union.server", server.address());
        // Back asks to confirm; "continue" stays on the screen
        a.onBackPressed();
        click(view(dialog(), "button_continue"));
        assertNull(dialog());
        assertFalse(a.isFinishing());
        click(view(a, "close_card_verify_iv"));
        click(view(dialog(), "button_cancle"));
        returnResult(a);
        assertEquals(102, shadowOf(a).getResultCode());
        assertEquals(2, payCode[0]);

        // A second account after a logout is asked for its own state, so closing refuses its pay too
        List<Boolean> logouts = new ArrayList<>();
        SsGameApi.tryLogout(logouts::add, false);
        waitFor(() -> !logouts.isEmpty());
        server.addAccount("13800000009", "pw-9");
        login("13800000009", "pw-9");
        waitFor(() -> SpipeData.instance().needUserMustVerifyCardID());
        payCode[0] = 0;
        SsGameApi.tryPay(game(), new PayRequestData("order-8d", "gems", 600), (code, message) -> payCode[0] = code);
        MobileActivity c = screen();
        click(view(c, "close_card_verify_iv"));
        click(view(dialog(), "button_cancle"));
        returnResult(c);
        assertEquals(2, payCode[0]);

        SsGameApi.tryPay(game(), new PayRequestData("order-9", "gems", 600), (code, message) -> payCode[0] = code);
        MobileActivity b = verifyRealName();
        assertEquals(100, shadowOf(b).getResultCode());
        assertEquals("认证成功", ShadowToast.getTextOfLatestToast());
        assertFalse(SpipeData.instance().needUserVerifyCardID());
    }
}
