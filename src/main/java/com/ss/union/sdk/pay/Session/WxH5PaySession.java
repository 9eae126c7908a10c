/*
 * Opens a web payment page in WXH5PayActivity and maps the status string later given to
 * notifyResult into callback codes. startPay puts mwebUrl as intent data, adds a normalised
 * referer and the optional out_trade_no, and starts the activity through ActivityResultHelper. Its
 * result is forwarded to GameSdk.onActivityResult with request code 0.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ss.union.game.sdk.ActivityResultHelper;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.sdk.common.stats.SessionTracker;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;
import com.ss.union.sdk.pay.WXH5PayActivity;

import java.lang.ref.WeakReference;

public class WxH5PaySession extends PaySession {
    private WeakReference<Activity> activityRef;
    private PayRequestData payRequest;

    public WxH5PaySession(Activity ctx, PayInfo info, SSPayCallback callback, PayRequestData requestData) {
        super(info, callback);
        activityRef = new WeakReference<>(ctx);
        payRequest = requestData;
    }

    @Override
    protected void startPay() {
        String url = payInfo.mwebUrl;
        Activity activity = activityRef.get();
        // Nothing is started when the Activity has been collected.
        if (activity != null) {
            Intent intent = new Intent(activity, WXH5PayActivity.class);
            String referer = payInfo.refer;
            if (TextUtils.isEmpty(referer)) {
                referer = "http://www.publisher.example";
                intent.putExtra("referer", referer);
            } else if (referer.startsWith("http") || referer.startsWith("www.")) {
                // An address is kept; one without a scheme gets http://
                intent.putExtra("referer", referer.startsWith("www.") ? "http://" + referer : referer);
            } else {
                referer = "http://www." + referer;
                intent.putExtra("referer", referer);
            }
            if (payRequest!=null) {
                intent.putExtra("out_trade_no", payRequest.getOutTradeNo());
            }
            intent.setData(Uri.parse(url));
            new ActivityResultHelper(activity).startForResult(intent, new ActivityResultHelper.Callback() {
                @Override
                public void onResult(int resultCode, Intent data) {
                    GameSdk.getInstance().onActivityResult(0, resultCode, data);
                }
            });
        }
    }

    @Override
    protected void handlePayResult(String msg, SSPayCallback callback) {
        // "0" is success and tracks totalFee, "-2" is a cancel reported as -1, and anything else
        // is reported as -2.
        if ("0".equals(msg)) {
            // 支付成功
            callback.onPayResult(0, msg);
            SessionTracker.trackEvent(activityRef.get(), "pay_success", "weixin_pay_success", totalFee);
        } else if ("-2".equals(msg)) {
            SSPayManager.getInstance().logPayEvent(activityRef.get(), "pay_fail", "payment_canceled", -1);
            callback.onPayResult(-1, msg);
        } else {
            callback.onPayResult(-2, msg);
            SSPayManager.getInstance().logPayEvent(activityRef.get(), "pay_fail", "weixin_payment_error", -2);
        }
    }
}
