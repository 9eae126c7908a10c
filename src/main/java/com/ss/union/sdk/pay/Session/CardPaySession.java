package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.text.TextUtils;

import com.ss.union.network.ResourceLookup;
import com.ss.union.sdk.common.stats.SessionTracker;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;

import java.lang.ref.WeakReference;

/**
 * Card payment (way 6). The server charges the card while creating the order, so the outcome is
 * already in the reply: sdk_info.result_type (0 = paid) and sdk_info.result (its text).
 */
public class CardPaySession extends PaySession {
    private WeakReference<Activity> activityRef;

    public CardPaySession(Activity context, PayInfo info, SSPayCallback callback) {
        super(info, callback);
        activityRef = new WeakReference<>(context);
    }

    // Prefix of the event labels
    protected String getLabel() {
        return "card";
    }

    @Override
    protected void startPay() throws PayException {
        if (activityRef.get() == null || TextUtils.isEmpty(payInfo.result)) {
            throw new PayException(ResourceLookup.getInstance().getString("string", "error_pay"));
        }
        notifyResult(String.valueOf(payInfo.resultType));
    }

    @Override
    protected void handlePayResult(String resultType, SSPayCallback callback) {
        if ("0".equals(resultType)) {
            // 支付成功
            callback.onPayResult(0, payInfo.result);
            SessionTracker.trackEvent(activityRef.get(), "pay_success", getLabel() + "_pay_success", totalFee);
        } else {
            SSPayManager.getInstance().logPayEvent(activityRef.get(), "pay_fail", getLabel() + "_payment_error", -2);
            callback.onPayResult(-2, payInfo.result);
        }
    }
}
