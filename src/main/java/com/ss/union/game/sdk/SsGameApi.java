/*
 * Static facade that checks arguments and forwards to the GameSdk singleton. init returns silently
 * on a null context or empty ids, so every other method here throws IllegalArgumentException
 * through getInstance until an init call has succeeded.
 */
package com.ss.union.game.sdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.ss.union.login.sdk.LogoutCallback;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.sdk.SdkType;
import com.ss.union.sdk.pay.PayRequestData;
import com.ss.union.sdk.pay.SSPayCallback;

public class SsGameApi {

    public static void init(Context context, String productId, String payKey) {
        if (context == null || TextUtils.isEmpty(productId) || TextUtils.isEmpty(payKey)) {
            return;
        }
        GameSdk.init(context, productId, payKey);
    }

    public static void init(Context context, String productId, String payKey, SdkType sdkType) {
        if (context == null
                || TextUtils.isEmpty(productId)
                || TextUtils.isEmpty(payKey)
                || sdkType == null) {
            return;
        }
        GameSdk.init(context, productId, payKey, sdkType);
    }

    public static boolean isLogin() {
        return GameSdk.getInstance().isLoggedIn();
    }

    public static void onPause(Activity activity) {
        GameSdk.getInstance().reportPause(activity);
    }

    public static void onResume(Activity activity) {
        GameSdk.getInstance().reportResume(activity);
    }

    public static void tryChangeAccount(Activity activity, StatusCallback statusCallback) {
        // A null activity is reported through the callback's onException; otherwise a login of
        // type 12 runs.
        if (activity == null) {
            if (statusCallback != null) {
                statusCallback.onException(new Exception("activity参数不能为null!!!"));
            }
            return;
        }
        GameSdk.getInstance().login(activity, 12, statusCallback);
    }

    public static void tryLogin(Activity activity,
                                int loginType, StatusCallback statusCallback) {
        // A null activity is dropped silently, without calling the callback.
        if (activity == null) {
            return;
        }
        GameSdk.getInstance().loginWithCheck(activity, loginType, statusCallback);
    }

    public static void tryLogout(LogoutCallback logoutCallback, boolean notifyApiServer) {
        GameSdk.getInstance().logout(logoutCallback, notifyApiServer);
    }

    public static void tryPay(Activity activity, PayRequestData requestData,
                              SSPayCallback payCallback) {
        final GameSdk sdk = GameSdk.getInstance();
        // The call_pay event is recorded before the argument checks, so rejected calls are counted
        // too.
        sdk.onEvent("SDK_GAME", "call_pay", 0, 0, true, null);
        if (activity == null) {
            return;
        }
        if (requestData == null) {
            return;
        }
        sdk.pay(activity, requestData, payCallback);
    }
}
