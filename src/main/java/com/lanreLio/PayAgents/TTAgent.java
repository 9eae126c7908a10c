/*
 * Connects the game's generic payment flow to SsGameApi. init loads the fee table, starts the SDK
 * with the AppId and AppKey it reads from that table, starts a login attempt, and marks the agent
 * ready. pay looks up the fee item for the request, starts an SDK payment under a fresh order
 * number, and turns the SDK result code into a result on the same PayParams. onPayFinish is then
 * called once per pay call.
 */
package com.lanreLio.PayAgents;

import android.app.Activity;
import android.util.Log;

import com.lanreLio.BasePayAgent;
import com.lanreLio.FeeInfo;
import com.lanreLio.PayParams;
import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class TTAgent extends BasePayAgent{
    public static final int PAYTYPE = 200;
    public static final int PAYATTR = 3;
    public static final String PAYFILE = "feedata_tt.xml";
    private static final String TAG = "TTAgent";

    @Override
    public int getPayType() {
        return PAYTYPE;
    }

    @Override
    public int getPayAttribute() {
        return PAYATTR;
    }

    @Override
    public String getFeeInfoFileName() {
        return PAYFILE;
    }

    @Override
    public boolean init(Activity activity) {
        // Repeated calls return at once, so SsGameApi.init and tryLogin run only on the first
        // successful call.
        if (isInited()) {
            return true;
        }

        // The AppId and AppKey lookups below depend on mFeeInfo, so a load failure has to stop
        // init here.
        if (!initFeeInfo(activity)) {
            return false;
        }

        String appId = mFeeInfo.getValue("AppId");
        String appKey = mFeeInfo.getValue("AppKey");

        SsGameApi.init(activity.getApplicationContext(), appId, appKey);

        // Both login callbacks are empty, and onInitFinish runs straight after this call. Init
        // therefore never waits for the login result, and a failed login does not change what init
        // returns.
        SsGameApi.tryLogin(activity, 1, new StatusCallback() {
            @Override
            public void onSuccess(String loginId, long userId, String openId, int userType) {

            }

            @Override
            public void onException(Exception e) {

            }
        });

        onInitFinish();
        return true;
    }

    @Override
    public void pay(final Activity activity, final PayParams payParams) {
        // A pay request before a successful init is answered at once with result -2, and the SDK
        // is not called.
        if (!isInited()) {
            Log.e(TAG, "pay : !isInited");
            payParams.setPayResult(-2);
            onPayFinish(payParams);
            return;
        }

        Log.e(TAG, "pay : ");
        // The item is looked up by both the pay id and the price. If no item matches, or the item
        // has no code, the request falls through to result -3 at the end.
        FeeInfo.FeeItem feeItem = mFeeInfo.getFeeItem(payParams.getPayId(), payParams.getPayPrice());
        if (feeItem != null) {
            final String code = feeItem.getCode();
            final String desc = feeItem.getDesc();
            payParams.setPayCode(code);
            payParams.setPayDesc(desc);

            if (code != null) {
                // The amount sent to the SDK is the fee item's own price, not the price on
                // payParams.
                SsGameApi.tryPay(activity, new PayRequestData(genOrderNum(), desc, feeItem.getPrice()), new SSPayCallback() {
                    @Override
                    public void onPayResult(int resultCode, String msg) {
                        Log.e(TAG, "code = " + msg);
                        // Of the SDK result codes, only 0 maps to success (0) and only -1 maps to
                        // cancelled (2). Every other value maps to failure (1).
                        switch (resultCode){
                            case 0:
                                payParams.setReason("支付成功");
                                payParams.setPayResult(0);
                                onPayFinish(payParams);
                                break;
                            case 1:
                                payParams.setReason("用户认证失败");
                                payParams.setPayResult(1);
                                onPayFinish(payParams);
                                break;
                            case -2:
                                payParams.setReason("支付发生错误");
                                payParams.setPayResult(1);
                                onPayFinish(payParams);
                                break;
                            case -1:
                                payParams.setReason("支付取消");
                                payParams.setPayResult(2);
                                onPayFinish(payParams);
                                break;
                            case 102:
                                payParams.setReason("支付模块未初始化");
                                payParams.setPayResult(1);
                                onPayFinish(payParams);
                                break;
                            case 103:
                                payParams.setReason("支付参数为空");
                                payParams.setPayResult(1);
                                onPayFinish(payParams);
                                break;
                            case 105:
                                payParams.setReason("商品名称超长，不能超过128");
                                payParams.setPayResult(1);
                                onPayFinish(payParams);
                                break;
                            case 106:
                                payParams.setReason("生成统一订单号失败，注意订单号需要唯一性");
                                payParams.setPayResult(1);
                                onPayFinish(payParams);
                                break;
                            case 107:
                                payParams.setReason("未知错误，也有可能是订单号不具备唯一性");
                                payParams.setPayResult(1);
                                onPayFinish(payParams);
                                break;
                            default:
                                payParams.setReason("支付失败");
                                payParams.setPayResult(1);
                                onPayFinish(payParams);
                                break;
                        }
                    }
                });
                // Without this return the request would also reach the -3 failure below, and
                // onPayFinish would run a second time.
                return;
            }
        }

        payParams.setPayResult(-3);
        onPayFinish(payParams);
    }

    /**
     * Builds a 21-character order number: a 17-digit timestamp down to the millisecond, then four
     * digits taken from a random value.
     */
    private String genOrderNum() {
        String num = "";

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");

        Date curDate = new Date(System.currentTimeMillis());
        num += format.format(curDate);

        Random random = new Random();
        // The mask turns the signed int into an unsigned value from 0 to 4294967295. Without it a
        // negative value would start with "-".
        long randomValue = ((long) random.nextInt()) & 0xFFFFFFFFL;
        // %04d always gives at least four characters, so substring(0, 4) cannot fail. The value 7
        // gives "0007", and 123456789 gives "1234".
        num += String.format("%04d", randomValue).substring(0, 4);

        return num;
    }
}
