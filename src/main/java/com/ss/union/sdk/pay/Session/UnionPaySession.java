/*
 * Payment session whose startPay only checks that the Activity is alive and that PayInfo carries
 * tn and mode; it throws PayException otherwise and launches nothing itself. Result strings map to
 * codes: "success" to 0, "cancel" to -1, anything else to -2.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.text.TextUtils;

import com.ss.union.network.ResourceLookup;
import com.ss.union.sdk.pay.SSPayCallback;

import java.lang.ref.WeakReference;

public class UnionPaySession extends PaySession {

    private WeakReference<Activity> activityRef;

    public UnionPaySession(Activity context, PayInfo info, SSPayCallback callback) {
        super(info, callback);
        activityRef = new WeakReference<>(context);
    }

    @Override
    protected void startPay() throws PayException {
        // tn and mode come from the sign JSON, so a plain sign string fails this check.
        if (activityRef.get() == null || TextUtils.isEmpty(payInfo.tn) || TextUtils.isEmpty(payInfo.mode)) {
            throw new PayException(ResourceLookup.getInstance().getString("string", "error_param"));
        }
    }

    @Override
    protected void handlePayResult(String result, SSPayCallback callback) {
        int code = -1;
        if ("success".equals(result)) {
            code = 0;
        } else if ("cancel".equals(result)) {
            code = -1;
        } else {
            code = -2;
        }
        callback.onPayResult(code, result);
    }
}
