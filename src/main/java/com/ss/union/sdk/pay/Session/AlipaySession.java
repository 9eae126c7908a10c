/*
 * Runs a payment through the Alipay SDK's PayTask and turns its raw result string into a callback
 * code. startPay builds the order string from PayInfo and calls PayTask.pay on a new thread. It
 * posts the result to a main-looper Handler, which hands it to PaySession.notifyResult. That in
 * turn calls handlePayResult with the live callback and then ends the session. The Activity is
 * held weakly, so each step must cope with it being gone.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.ss.union.network.Logger;
import com.ss.union.sdk.common.stats.SessionTracker;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;

import java.lang.ref.WeakReference;

public class AlipaySession extends PaySession {
    /**
     * Bound to the main looper, so notifyResult and the callback run on the UI thread; a null
     * result is dropped without calling notifyResult.
     */
    private Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String result = (String) msg.obj;
            if (result != null) {
                notifyResult(result);
            }
        }
    };
    private WeakReference<Activity> activityRef;

    public AlipaySession(Activity context, PayInfo info, SSPayCallback callback) {
        super(info, callback);
        activityRef = new WeakReference<>(context);
    }

    @Override
    protected void startPay() {
        // PayTask.pay blocks until the payment flow returns, so it must not run on the main
        // thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // If the Activity has been collected, error 1 is logged and nothing is posted to
                // the handler.
                if (activityRef.get() == null) {
                    SSPayManager.getInstance().logPayEvent(activityRef.get(), "pay_fail", "zfb_payment_error", 1);
                    return;
                }
                try {
                    PayTask task = new PayTask(activityRef.get());
                    // For example, orderInfo a=1, sign S and signType RSA give
                    // a=1&sign="S"&sign_type="RSA".
                    String info = String.format("%s&sign=\"%s\"&sign_type=\"%s\"",
                            payInfo.orderInfo, payInfo.sign,
                            payInfo.signType);
                    String result = task.pay(info, true);
                    if (Logger.isDebug()) Logger.debug("AliPay", "result = " + result);
                    // An empty result is logged as error 2 but still posted; handlePayResult then
                    // finds no status and reports -2.
                    if (TextUtils.isEmpty(result)) {
                        SSPayManager.getInstance().logPayEvent(activityRef.get(), "pay_fail", "zfb_payment_error", 2);
                    }
                    Message.obtain(resultHandler, 0, result).sendToTarget();
                } catch (Exception e) {
                    // Any failure posts an empty string, which handlePayResult maps to -2.
                    Message.obtain(resultHandler, 0, "").sendToTarget();
                }
            }
        });
        thread.start();
    }

    /**
     * Takes the text after the first prefix, up to the next suffix or to the end when suffix is
     * null; for "resultStatus={9000};memo={}" it gives "9000". If substring throws (for example on
     * an empty input), the input is returned unchanged.
     */
    private String extractValue(String result, String prefix, String suffix) {
        try {
            int start = result.indexOf(prefix) + prefix.length();
            if (suffix != null) {
                int end = result.indexOf(suffix, start);
                result = result.substring(start, end);
            } else {
                result = result.substring(start);
            }
        } catch (Exception e) {
        }
        return result;
    }

    private String parseResultStatus(String result) {
        return extractValue(result, "resultStatus={", "}");
    }

    @Override
    protected void handlePayResult(String msg, SSPayCallback callback) {
        // Status 9000 gives 0 and tracks totalFee as a success, 6001 gives -1 as a cancel, and any
        // other or empty status gives -2 with error 5.
        int code = -1;
        String resultStatus = parseResultStatus(msg);
        if (!TextUtils.isEmpty(resultStatus)) {
            if ("9000".equals(resultStatus)) {
                code = 0;
                SessionTracker.trackEvent(activityRef.get(), "pay_success", "zfb_pay_success", totalFee);
            } else if ("6001".equals(resultStatus)) {
                // 支付已取消
                code = -1;
                SSPayManager.getInstance().logPayEvent(activityRef.get(), "pay_fail", "payment_canceled", code);
            } else {
                // 其他值判断为支付失败
                code = -2;
                SSPayManager.getInstance().logPayEvent(activityRef.get(), "pay_fail", "zfb_payment_error", 5);
            }
        } else {
            // 支付失败
            code = -2;
            SSPayManager.getInstance().logPayEvent(activityRef.get(), "pay_fail", "zfb_payment_error", 5);
        }
        // The callback receives the parsed status string, not the full SDK result.
        callback.onPayResult(code, resultStatus);
    }
}
