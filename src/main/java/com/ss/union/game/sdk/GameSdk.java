/*
 * Singleton built on LoginManager; building it sets up the pay manager, copies a logged-in user's
 * token and id into pay and stats, and starts play-time recording when it is enabled. A payment
 * runs pay, then an optional real-name check that may open certification and resume from a
 * callback, then handlePay, which logs in first when needed, then doPay, which tags the stats user
 * and hands off to SSPayManager. onActivityResult lets the pay manager claim a result before
 * LoginManager sees it.
 */
package com.ss.union.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.ss.union.network.Logger;
import com.ss.union.network.ResourceLookup;
import com.ss.union.login.sdk.LoginManager;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.fragment.IdentityVerifyFragment;
import com.ss.union.sdk.SdkResources;
import com.ss.union.sdk.SdkType;
import com.ss.union.sdk.article.base.ArticleSdk;
import com.ss.union.sdk.common.stats.SessionTracker;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;

public class GameSdk extends LoginManager {
    private static GameSdk sInstance;

    /**
     * Default name, replaced by the "sdk_name" string resource when that lookup succeeds.
     */
    private static String sdkName = "GameSdk";

    protected GameSdk(Context context, String productId, String payKey) {
        super(context, productId);
        initSdk(context, productId, payKey);
    }

    protected GameSdk(Context context, String productId, String payKey, SdkType sdkType) {
        super(context, productId, sdkType);
        initSdk(context, productId, payKey);
    }

    /**
     * Throws until one of the init methods has built the instance.
     */
    public static GameSdk getInstance() {
        if (sInstance == null) {
            throw new IllegalArgumentException("GameSdk not init");
        }
        return sInstance;
    }

    private void handlePay(Activity activity,
                                  PayRequestData requestData,
                                  SSPayCallback payCallback,
                                  SpipeData spipeData) {
        // Logged in pays at once; otherwise a pay_result event is recorded and a login of type 2
        // runs, paying on success.
        if (spipeData.isLogin()) {
            doPay(spipeData.getOpenId(), activity, requestData, payCallback);
        } else {
            onEvent("SDK_GAME", "pay_result", 1, 0, true, null);
            StatusCallback statusCallback = new StatusCallback() {
                @Override
                public void onSuccess(String loginId, long userId,
                                      String openId, int userType) {
                    // The open id is read from SpipeData after login, not from the callback
                    // arguments.
                    doPay(spipeData.getOpenId(), activity, requestData, payCallback);
                }

                @Override
                public void onException(Exception e) {
                    // Login failure reports code -2 with the "pay_result_login_fail" text, only
                    // when there is an activity to read resources from.
                    if (activity != null) {
                        Resources resources = activity.getResources();
                        int id = ResourceLookup.getInstance().getResourceId("string", "pay_result_login_fail");
                        String message = resources.getString(id);
                        if (payCallback != null) {
                            payCallback.onPayResult(-2, message);
                        }
                    }
                }
            };
            Log.e("demosdk", "handlePay: " + statusCallback);
            loginWithCheck(activity, 2, statusCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pay manager gets the result first; only results it does not handle reach
        // LoginManager.
        boolean handled = SSPayManager.getInstance().handlePayResult(data);
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Double-checked creation; a later call with other arguments is ignored once an instance
     * exists.
     */
    public static void init(Context context, String appId, String payKey) {
        if (sInstance == null) {
            synchronized (GameSdk.class) {
                if (sInstance == null) {
                    sInstance = new GameSdk(context, appId, payKey);
                    // Runs after sInstance is assigned because loadSdkName registers that instance
                    // with LoginManager.
                    loadSdkName(context);
                }
            }
        }
    }

    public static void init(Context context, String appId, String payKey, SdkType sdkType) {
        if (sInstance == null) {
            synchronized (GameSdk.class) {
                if (sInstance == null) {
                    sInstance = new GameSdk(context, appId, payKey, sdkType);
                    loadSdkName(context);
                }
            }
        }
    }

    private void doPay(String openId, Activity activity, PayRequestData requestData, SSPayCallback payCallback) {
        SessionTracker.setUserInfo(SpipeData.instance().getUidType(), openId);
        SSPayManager.getInstance().pay(activity, requestData, payCallback);
    }

    public void reportResume(Activity activity) {
        if (activity != null) {
            SessionTracker.onResume(activity);
        }
    }

    void pay(Activity activity, PayRequestData requestData, SSPayCallback payCallback) {
        SpipeData spipeData = SpipeData.instance();
        // A true result means certification was launched and payment continues from its callback.
        if (handleRealNameCheck(activity, requestData, payCallback)) return;
        handlePay(activity, requestData, payCallback, spipeData);
    }

    private void initSdk(Context context, String appId, String payKey) {
        if (Logger.isDebug()) {
            Logger.d("record_response", "account request init, context:" + context + " clientId:" + appId + " payKey:***");
        }
        SSPayManager.init(context, appId, payKey);
        loadUserData();
        // Recording starts only when play time is enabled.
        if (GameArticleSdk.getInstance().isPlayTimeEnabled()) {
            GamePlayTimeRecorder.startRecording(context);
        }
    }

    private boolean handleRealNameCheck(final Activity activity, final PayRequestData requestData, final SSPayCallback payCallback) {
        if (SpipeData.instance().needUserVerifyCardID()) {
            // One-shot callback, cleared after its first message. Closing the verify screen when
            // verification is mandatory reports code 2; any other outcome goes on to handlePay.
            setMessageCallback(new MessageCallback() {
                @Override
                public void onMessage(int code, String message) {
                    if (code == IdentityVerifyFragment.RESULT_CLOSED && SpipeData.instance().needUserMustVerifyCardID()) {
                        if (payCallback != null) {
                            payCallback.onPayResult(2, "根据国家相关法律规定,您必须进行实名认证之后才能继续进行支付");
                        }
                    } else {
                        handlePay(activity, requestData, payCallback, SpipeData.instance());
                    }
                    setMessageCallback(null);
                }
            });
            // Opens certification with request code 8.
            MobileActivity.startCertification(activity, 8);
            return true;
        }
        return false;
    }

    private static void loadSdkName(Context context) {
        LoginManager.setInstance(sInstance);
        if (context == null) {
            return;
        }
        try {
            Resources resources = context.getResources();
            // Any failure keeps the current name.
            sdkName = resources.getString(SdkResources.getStringId("sdk_name"));
        } catch (Throwable ignored) {
        }
    }

    private void loadUserData() {
        SpipeData spipeData = SpipeData.instance();
        if (spipeData.isLogin()) {
            Log.e("demosdk", "initGameSdk: " + spipeData.getUserId());
            SSPayManager.getInstance().setAccessToken(spipeData.getAccessToken());
            SessionTracker.setUserInfo(spipeData.getUidType(), spipeData.getOpenId());
        }
    }


    @Override
    public String getSdkName() {
        return sdkName;
    }

    public void reportPause(Activity activity) {
        if (activity != null) {
            SessionTracker.onPause(activity);
        }
    }

    @Override
    public int getVersionCode() {
        return 337;
    }

    @Override
    protected ArticleSdk createArticleSdk() {
        // Supplies the article SDK instance LoginManager uses.
        return new GameArticleSdk(this);
    }
}
