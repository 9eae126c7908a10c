/*
 * Browser screen for an H5 payment. When the user leaves the page and comes back, it asks the
 * server on a background thread whether the order named by the intent's out_trade_no has been
 * paid. The answer returns to the main thread through MessageHandler as message 1. handleMsg then
 * finishes the activity with a pay_result extra of "0" for paid or "-2" otherwise. Failures during
 * the query are reported through trackEvent with distinct codes and count as not paid.
 */
package com.ss.union.sdk.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Window;

import com.ss.union.network.MessageHandler;
import com.ss.union.network.NetworkUtils;
import com.ss.union.network.RequestBuilder;
import com.ss.union.sdk.article.base.activity.BrowserActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WXH5PayActivity extends BrowserActivity implements MessageHandler.MessageCallback {
    /**
     * Set on every pause, so only a return after leaving the page triggers a query; the first
     * resume after onCreate does not.
     */
    private boolean pendingPay;
    private String outTradeNo;
    private MessageHandler handler;
    // Asks the server whether the H5 payment went through once the user returns to this screen
    private Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            RequestBuilder builder;
            // An app id equal to "tt" selects the test notify endpoint.
            if ("tt".equals(SSPayManager.getInstance().getAppId())) {
                builder = new RequestBuilder("https://pay-api.example/game_pay/pay_notify_test");
            } else {
                builder = new RequestBuilder("https://pay-api.example/game_pay/pay_notify");
            }
            builder.put("out_trade_no", outTradeNo);
            builder.put("client_id", SSPayManager.getInstance().getAppId());
            builder.put("way", "1");
            // Stays false unless the reply holds a data field, and any caught failure leaves it
            // false.
            boolean success = false;
            try {
                String result = NetworkUtils.fetchText(102400, builder.toString());
                if (TextUtils.isEmpty(result)){
                    SSPayManager.getInstance().trackEvent(
                            "pay_fail",
                            "weixin_payment_error",
                            2
                    );
                }
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("data")) {
                    // A data value that cannot be read as a boolean gives false.
                    success = jsonObject.optBoolean("data", false);
                } else {
                    SSPayManager.getInstance().trackEvent(
                            "pay_fail",
                            "weixin_payment_error",
                            4
                    );
                }
            } catch (JSONException e) {
                SSPayManager.getInstance().trackEvent(
                        "pay_fail",
                        "weixin_payment_error",
                        3
                );
            } catch (Exception e){
                SSPayManager.getInstance().trackEvent(
                        "pay_fail",
                        "weixin_payment_error",
                        1
                );
            }
            // Posting through the handler hands the result to handleMsg on the main thread.
            if (handler != null) {
                Message message = new Message();
                message.obj = success;
                message.what = 1;
                handler.sendMessage(message);
            }
        }
    };

    @Override
    public void handleMsg(Message msg) {
        if (msg != null) {
            // Every non-null message is taken as the query result, since message 1 is the only one
            // sent here.
            boolean success = (Boolean) msg.obj;
            Intent intent  = new Intent();
            intent.putExtra("pay_result",success?"0":"-2");
            // The result code is 0 either way, so callers must read pay_result to tell the
            // outcome.
            setResult(0, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleBar();
        handler = new MessageHandler(this);
        Intent intent = getIntent();
        if (intent != null) {
            outTradeNo = intent.getStringExtra("out_trade_no");
        }
    }

    @Override
    protected void onCreateHook() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops a result that is still queued when the activity is destroyed.
            handler.removeMessages(1);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pendingPay = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pendingPay) {
            pendingPay = false;
            // Clearing the flag first means each pause and resume pair starts exactly one query
            // thread.
            new Thread(queryTask).start();
        }
    }
}
