package com.ss.union.sdk.pay.Session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.alipay.sdk.app.PayTask;
import com.ss.union.sdk.pay.PayTestBase;
import com.ss.union.sdk.pay.WXH5PayActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class PaySessionTest extends PayTestBase {

    // Job 11: Alipay's result status: 9000 -> 0, 6001 -> -1, anything else (the stand-in's 4000) -> -2
    @Test
    public void alipayStatusesMapToCodes() throws Exception {
        initSdk();
        setDeviceId();
        PaySession alipay = (AlipaySession) session(2, "{\"sign\":\"s\",\"order_info\":\"out_trade_no=T1\"}");
        PayTask.setNextResult("resultStatus={9000};memo={};result={}");
        alipay.startPay();
        waitFor(() -> codes.size() == 1);
        PayTask.setNextResult("resultStatus={6001};memo={};result={}");
        alipay.startPay();
        waitFor(() -> codes.size() == 2);
        alipay.startPay();
        waitFor(() -> codes.size() == 3);
        assertEquals(Arrays.asList(0, -1, -2), codes);
    }

    // Job 11: WeChat H5 (pay_notify false -> -1), WeChat service without a partner app (-2), card
    // (result_type 0 -> 0) and top-up (result_type 1 -> -2)
    @Test
    public void wechatAndCardResultsMapToCodes() throws Exception {
        initSdk();
        setDeviceId();
        ((WxH5PaySession) session(1, "{\"sign\":\"s\",\"mweb_url\":\"" + server.address() + "/pay/h5\"}")).startPay();
        ActivityController<WXH5PayActivity> h5 = screen(WXH5PayActivity.class);
        // Back from the WeChat app: the screen asks pay_notify
        h5.pause().resume();
        returnResult(h5.get());
        assertEquals(Arrays.asList(-1), codes);

        ((WxPaySession) session(1, "{\"sign\":\"s\",\"prepayid\":\"p1\"}")).startPay();
        ((CardPaySession) session(6, "{\"sign\":\"s\",\"result_type\":0,\"result\":\"paid\"}")).startPay();
        ((TopupPaySession) session(5, "{\"sign\":\"s\",\"result_type\":1,\"result\":\"unpaid\"}")).startPay();
        assertEquals(Arrays.asList(-1, -2, 0, -2), codes);
    }

    // A WeChat pay started before the partner app's service connects, whose request then fails
    // to reach the service, reports -2
    @Test
    public void wechatDeferredStartFailureReachesTheCallback() throws Exception {
        initSdk();
        ComponentName service = new ComponentName("com.ss.android.article.news", "com.ss.android.newmedia.pay.WXPayService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new RemoteException();
            }
        });
        ((WxPaySession) session(1, "{\"sign\":\"s\",\"prepayid\":\"p1\"}")).startPay();
        assertEquals(0, codes.size());
        idle();
        assertEquals(Arrays.asList(-2), codes);
    }
}
