/*
 * Runs the in-app payment flow as a process-wide singleton, which init must create before
 * getInstance is used. pay checks the request and the login state; UnifiedOrderTask then posts a
 * unified order while a cancellable wait dialog is shown. On success the cashier dialog lets the
 * user pick a way: ways 1 and 2 go straight to the safety-check dialog, while ways 5 and 6 first
 * pass through a top-up or card dialog. The safety check's onShow starts CreateOrderTask, whose
 * pay info buildSession turns into a matching payment session. Results flow through payCallback,
 * which notifyPayResult calls and then clears; the dialogs and tasks are tracked through fields
 * that all the listeners share.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ss.union.base.utils.AsyncTaskUtils;
import com.ss.union.network.Logger;
import com.ss.union.network.NetworkUtils;
import com.ss.union.network.RequestBuilder;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.StringUtils;
import com.ss.union.network.ToastUtil;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.common.stats.SessionTracker;
import com.ss.union.sdk.pay.Session.AlipaySession;
import com.ss.union.sdk.pay.Session.CardPaySession;
import com.ss.union.sdk.pay.Session.PayInfo;
import com.ss.union.sdk.pay.Session.SSPaySession;
import com.ss.union.sdk.pay.Session.TopupPaySession;
import com.ss.union.sdk.pay.Session.UnionPaySession;
import com.ss.union.sdk.pay.Session.UnsupportedPayWayException;
import com.ss.union.sdk.pay.Session.WxH5PaySession;
import com.ss.union.sdk.pay.Session.WxPaySession;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class SSPayManager implements PayAlertDialog.AlertDialogListener, PayMethodDialog.PayMethodListener, PayEnvMonitorDialog.EnvMonitorListener {

    /**
     * Set once by init; until then getInstance throws.
     */
    private static SSPayManager instance;
    /**
     * The callback of the current pay call. It is replaced on each pay and cleared by
     * notifyPayResult, so that path delivers a result at most once.
     */
    private SSPayCallback payCallback;
    private WeakReference<PayAlertDialog> paymentWindow;
    private WeakReference<PayEnvMonitorDialog> safetyCheckWindow;
    private WeakReference<PayMethodDialog> cashierWindow;
    private WeakReference<PayCardDialog> cardWindow;
    private UnifiedOrderTask unifiedOrderTask;
    private CreateOrderTask createOrderTask;
    /**
     * The last session built by buildSession. handlePayResult forwards results to it, and
     * onSessionEnd clears it only when the ending session is this same object.
     */
    private SSPaySession session;
    /**
     * A non-empty token lets pay go to the unified order without a login.
     */
    private String accessToken;
    /**
     * Top-up amounts handed to the top-up dialog, filled in the constructor.
     */
    private List<Integer> amountOptions = new ArrayList<>();
    private WeakReference<PayTopupDialog> topupWindow;
    private String appKey;
    private String appId;
    /**
     * Closing the card dialog returns to the cashier with the same request. Confirming opens the
     * safety check with way 6, which onShow then writes onto the request.
     */
    private PayCardDialog.CardDialogListener cardListener = new PayCardDialog.CardDialogListener() {

        @Override
        public void onDialogClosed(final Activity activity, final PayRequestData payRequestData) {

            if (null != cardWindow && null != cardWindow.get()) {
                cardWindow.get().dismiss();
            }
            showCashierWindow(activity, payRequestData);
        }

        @Override
        public void onConfirmed(final Activity activity, final PayRequestData payRequestData) {
            if (null != cardWindow && null != cardWindow.get()) {
                cardWindow.get().dismiss();
            }
            final PayEnvMonitorDialog dialog = new PayEnvMonitorDialog(activity, 6, payRequestData, SSPayManager.this);
            safetyCheckWindow = new WeakReference<PayEnvMonitorDialog>(dialog);
            dialog.show();
        }
    };
    /**
     * Works the same way as cardListener, for the top-up dialog and way 5.
     */
    private PayCardDialog.CardDialogListener topupListener = new PayCardDialog.CardDialogListener() {

        @Override
        public void onDialogClosed(final Activity activity, final PayRequestData payRequestData) {
            if (null != topupWindow && null != topupWindow.get()) {
                topupWindow.get().dismiss();
            }
            showCashierWindow(activity, payRequestData);
        }

        @Override
        public void onConfirmed(final Activity activity, final PayRequestData payRequestData) {
            if (null != topupWindow && null != topupWindow.get()) {
                topupWindow.get().dismiss();
            }
            final PayEnvMonitorDialog dialog = new PayEnvMonitorDialog(activity, 5, payRequestData, SSPayManager.this);
            safetyCheckWindow = new WeakReference<PayEnvMonitorDialog>(dialog);
            dialog.show();
        }
    };
    /**
     * The request from the latest safety check; buildSession passes it to WxH5PaySession.
     */
    private PayRequestData payRequestData;
    protected final WeakReference<Context> contextRef;
    /**
     * The wait dialog shown while the unified order runs. When a result arrives it is dismissed
     * and its cancel listener is removed, so that cancel handling (cancelling the task and
     * reporting -1) no longer runs.
     */
    private WeakReference<AlertDialog> alertDialog;

    private SSPayManager(Context context, String appid, String appkey) {

        amountOptions.add(10);
        amountOptions.add(20);
        amountOptions.add(30);
        amountOptions.add(50);
        amountOptions.add(100);
        amountOptions.add(300);

        contextRef = new WeakReference<Context>(context);

        appId = appid;
        appKey = appkey;
    }

    /**
     * A null context yields "" rather than null, so descriptions stay non-null even after the
     * activity is gone.
     */
    public static String getString(Context context, int res) {
        if (context != null) {
            return context.getResources().getString(res);
        } else {
            return "";
        }
    }

    private void notifyPayResult(int code, String msg) {

        if (payCallback != null) {
            payCallback.onPayResult(code, msg);
            payCallback = null;
        }
    }

    /**
     * SSPayManager初始化  必须在使用支付功能前调用此方法
     */
    public static void init(Context context, String appid, String appkey) {
        // Double-checked so that concurrent first calls build only one instance; later calls keep
        // the first appid and appkey.
        if (null == instance) {
            synchronized (SSPayManager.class) {
                if (null == instance) {
                    instance = new SSPayManager(context, appid, appkey);
                }
            }
        }
    }

    /**
     * sdk提供的支付功能 需要在SSPayManager初始化后调用
     */
    public void pay(final Activity act, final PayRequestData payRequestData, final SSPayCallback payCallback) {
        // The callback is stored before any check, so that even early failures reach it through
        // notifyPayResult.
        this.payCallback = payCallback;
        Logger.debug("record_response", "account handle pay, act:" + act + " payRequestData:" + payRequestData + " ssPayCallback:" + payCallback);
        if (null == SSPayManager.instance) {
            notifyPayResult(102, getString(act, ResourceLookup.getInstance().getIdentifier("string", "pay_result_no_init")));
            return;
        }
        if (act == null || payRequestData == null || !payRequestData.isValid() || payCallback == null) {
            trackEvent("pay_fail", "frontend_error", 103);
            notifyPayResult(103, getString(act, ResourceLookup.getInstance().getIdentifier("string", "pay_result_param_empty")));
            return;
        }
        // A request for which isRetryable() returns true ends with code 104 and is not tracked.
        if (payRequestData.isRetryable()) {
            notifyPayResult(104, getString(act, ResourceLookup.getInstance().getIdentifier("string", "pay_result_trade_too_long")));
            return;
        }
        if (payRequestData.isSubjectTooLong()) {
            trackEvent("pay_fail", "frontend_error", 105);
            notifyPayResult(105, getString(act, ResourceLookup.getInstance().getIdentifier("string", "pay_result_subject_too_long")));
            return;
        }
        // Without a visitor login or a stored token, the code shows a toast and starts a login.
        // Login success resumes the unified order with the same activity and request; login
        // failure reports -2 straight to the callback and clears the field.
        if (SpipeData.instance().isVisitorLogin() || !TextUtils.isEmpty(accessToken)) {//游客模式或者有token的情况 跳转到创建订单页
            startUnifiedOrder(act, payRequestData);
        } else {
            trackEvent("pay_fail", "frontend_error", 1);
            final String errorMessage = getString(act, ResourceLookup.getInstance().getIdentifier("string", "pay_result_auth_fail"));
            ToastUtil.show(contextRef.get(), errorMessage);
            StatusCallback statusCallback = new StatusCallback() {
                @Override
                public void onSuccess(String loginId, long userId, String openId, int userType) {
                    Log.e("snssdk", "onSuccess: " + loginId);
                    SessionTracker.setUserInfo(SpipeData.instance().getUidType(), openId);
                    SSPayManager.this.startUnifiedOrder(act, payRequestData);
                }

                @Override
                public void onException(Exception e) {
                    final String errorMessage = contextRef.get().getResources().getString(ResourceLookup.getInstance().getIdentifier("string", "pay_result_login_fail"));
                    ToastUtil.show(contextRef.get(), errorMessage);
                    payCallback.onPayResult(-2, errorMessage);
                    SSPayManager.this.payCallback = null;
                }
            };
            SpipeData.instance().saveLoginStatus(contextRef.get(), SpipeData.instance().getOpenId(), false);
            GameSdk.getInstance().login(act, 2, statusCallback);
        }
    }

    /**
     * Builds the wait dialog. The cancel text is read up front from the application context,
     * because the cancel handler runs later.
     */
    private void showCancelDialog(Activity activity) {
        final String body = getString(contextRef.get().getApplicationContext(), ResourceLookup.getInstance().getIdentifier("string", "pay_result_cancle"));
        AlertDialog.Builder builder = DialogUtils.createBuilder(activity);
        builder.setMessage(ResourceLookup.getInstance().getIdentifier("string", "pay_alert_content"));
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {

                // Cancelling the wait dialog stops an unfinished unified order and reports -1 with
                // the cancel text.
                if (null != unifiedOrderTask && unifiedOrderTask.getStatus() != AsyncTask.Status.FINISHED) {
                    unifiedOrderTask.cancel(true);
                }
                trackEvent("cancel_unified_order", null, 0);
                notifyPayResult(-1, body);
            }

        });
        alertDialog = new WeakReference<AlertDialog>(builder.create());

        if (null != alertDialog.get()) {
            alertDialog.get().show();
        }
    }

    /**
     * Each call creates a new task that replaces the field. Its onPreExecute shows the wait
     * dialog.
     */
    private void startUnifiedOrder(Activity act, final PayRequestData payRequestData) {
        unifiedOrderTask = new UnifiedOrderTask(act);
        AsyncTaskUtils.execute(unifiedOrderTask, new PayRequestData[]{payRequestData});
    }

    private void showCashierWindow(Activity act, PayRequestData payRequestData) {

        // With a null request or activity nothing is shown, and the wait dialog stays open.
        if (payRequestData == null) return;
        if (act == null) return;
        PayMethodDialog dialog = new PayMethodDialog(act, payRequestData, SSPayManager.this);
        cashierWindow = new WeakReference<PayMethodDialog>(dialog);
        dialog.show();
        // The cashier is shown first, and only then is the wait dialog closed.
        if (alertDialog != null && alertDialog.get() != null) {
            alertDialog.get().dismiss();
            alertDialog.get().setOnCancelListener(null);
        }
    }

    // 支付方式 1、2 需先经过安全检查弹框
    private boolean isDirectPayType(int type) {
        return type == 2 || type == 1;
    }

    /**
     * Only ways 1, 2, 4, 5 and 6 are accepted; way 3, for example, throws. Way 1 is built even
     * with a null activity: WxPaySession when mwebUrl is empty, otherwise WxH5PaySession. The
     * other ways need a live activity, or the result is null. The result is kept in session so
     * that handlePayResult can reach it.
     */
    private SSPaySession buildSession(Activity act, String info, SSPayCallback ssPayCallback) throws UnsupportedPayWayException {
        session = null;
        PayInfo payInfo = PayInfo.parse(info);
        if ((payInfo.way != 2) && (payInfo.way != 1) && (payInfo.way != 4)
                && (payInfo.way != 5) && (payInfo.way != 6)) {
            throw new UnsupportedPayWayException();
        }

        if (payInfo.way == 1) {
            session = (TextUtils.isEmpty(payInfo.mwebUrl) ? new WxPaySession(act,
                    payInfo, ssPayCallback) : new WxH5PaySession(act, payInfo, ssPayCallback, payRequestData));
        } else if (payInfo.way == 2 && act != null) {
            session = new AlipaySession(act, payInfo, ssPayCallback);
        } else if (payInfo.way == 4 && act != null) {
            session = new UnionPaySession(act, payInfo, ssPayCallback);
        } else if (payInfo.way == 6 && act != null) {
            session = new CardPaySession(act, payInfo, ssPayCallback);
        } else if (payInfo.way == 5 && act != null) {
            session = new TopupPaySession(act, payInfo, ssPayCallback);
        }

        return session;
    }

    private SSPaySession getSession() {
        return session;
    }

    /**
     * The entry point CreateOrderTask uses to build a session.
     */
    SSPaySession createPaySession(Activity act, String info, SSPayCallback ssPayCallback) throws UnsupportedPayWayException {

        return buildSession(act, info, ssPayCallback);
    }

    /**
     * 支付取消
     */
    @Override
    public void onPayCancelled(final Activity act) {
        // Only acts while the alert dialog still exists and the activity is non-null; otherwise
        // nothing is reported.
        if (paymentWindow != null && paymentWindow.get() != null && act != null) {
            paymentWindow.get().dismiss();
            trackEvent("cancel_payment_window", "cancel_btn_click", 0);
            notifyPayResult(-1, getString(act.getApplication(), ResourceLookup.getInstance().getIdentifier("string", "pay_result_cancle")));
        }
    }

    /**
     * 选择支付方式
     */
    @Override
    public void onPayWaySelected(final Activity act, int payWay, PayRequestData payRequestData) {

        // The cashier is closed first. Any way other than 1, 2, 5 or 6 then shows nothing further
        // and reports no result.
        if (null != cashierWindow && null != cashierWindow.get()) {
            cashierWindow.get().dismiss();
        }

        if (isDirectPayType(payWay)) {
            final PayEnvMonitorDialog dialog = new PayEnvMonitorDialog(act, payWay, payRequestData, SSPayManager.this);
            safetyCheckWindow = new WeakReference<PayEnvMonitorDialog>(dialog);
            trackEvent("safety_check_window", "window_show", 0);
            dialog.show();
        } else {
            switch (payWay) {
                case 6:
                    final PayCardDialog cardDialog = new PayCardDialog(act, payRequestData, cardListener);
                    cardWindow = new WeakReference<PayCardDialog>(cardDialog);
                    cardDialog.show();
                    break;
                case 5:
                    // The top-up dialog receives the shared amountOptions list.
                    final PayTopupDialog dialog = new PayTopupDialog(act, payRequestData, topupListener, amountOptions);
                    topupWindow = new WeakReference<PayTopupDialog>(dialog);
                    dialog.show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 显示取消支付确认弹框
     */
    @Override
    public void onDialogClosed(final Activity act, PayRequestData payRequestData) {

        // Continue leads to onConfirmed and back to the cashier, and cancel leads to onPayCancelled
        // and reports -1.
        final PayAlertDialog dialog = new PayAlertDialog(act, SSPayManager.this, payRequestData);
        // Held weakly so that onPayCancelled and onConfirmed can dismiss it.
        paymentWindow = new WeakReference<PayAlertDialog>(dialog);
        trackEvent("cancel_payment_window", "window_show", 0);
        dialog.show();

    }

    /**
     * Builds the same JSON as trackEvent, but with the given context; a null context drops the
     * event.
     */
    public void logPayEvent(final Context context, final String tag, final String value, final int code) {
        if (context == null) {
            return;
        }
        JSONObject eventJson = new JSONObject();
        try {
            if (!TextUtils.isEmpty(value)) {
                eventJson.put("event_type_value", value);
            }
            // An empty value and a zero code are both left out. For example, ("pay_fail",
            // "frontend_error", 103) gives event_type_value "frontend_error" and error_code 103,
            // while (tag, null, 0) sends an empty object.
            if (code != 0) {
                eventJson.put("error_code", code);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SessionTracker.onEvent(context, "PaySDK", tag, eventJson);
    }

    public void onSessionEnd(final SSPaySession session) {
        // Compares by identity, so a session that has already been replaced does not clear the
        // newer one.
        if (session == this.session) {
            this.session = null;
            Logger.debug("PaySession", "end session");
        }
    }

    /**
     * 设置accessToken 如果在已知有accesstoken的情况下使用，可以减少登陆过程
     */
    public void setAccessToken(String accessToken) {
        Log.e("snssdk", "setAccessToken");

        // A null token is stored as "".
        this.accessToken = accessToken == null ? "" : accessToken;
    }

    @Override
    public void trackEvent(String tag, String value, int code) {
        // The event is dropped once the context from init has been collected.
        Context context = contextRef.get();
        if (context != null) {
            JSONObject eventJson = new JSONObject();
            try {
                if (!TextUtils.isEmpty(value)) {
                    eventJson.put("event_type_value", value);
                }
                if (code != 0) {
                    eventJson.put("error_code", code);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SessionTracker.onEvent(context, "PaySDK", tag, eventJson);
        }
    }

    /**
     * An inner class, so it shares the manager's wait dialog, its tracking and notifyPayResult.
     */
    final class UnifiedOrderTask extends AsyncTask<PayRequestData, Void, PayRequestData> {

        private WeakReference<Activity> activityRef;

        UnifiedOrderTask(Activity act) {
            this.activityRef = new WeakReference<Activity>(act);
        }

        protected PayRequestData requestUnifiedOrder(PayRequestData... requestDatas) {
            trackEvent("call_unified_order", null, 0);
            PayRequestData requestData = null;
            // The wrong number of requests returns null, which onUnifiedOrderResult reports as
            // 103.
            if (requestDatas == null || requestDatas.length != 1) {
                return requestData;
            }

            requestData = requestDatas[0];
            if (!requestData.isValid()) {
                trackEvent("pay_fail", "unified_order_error", 103);
                requestData.setErrorCode(103);
                return requestData;
            }
            try {

                RequestBuilder builder = new RequestBuilder("https://api.example/pay/sdk/unified_order/");
                // Visitor logins also send a fixed uid parameter.
                builder.addParam("user_type", SpipeData.instance().getUidType());
                if (SpipeData.instance().isVisitorLogin()) {
                    builder.addParam("uid", 7);
                }
                // The URL is fixed from the builder before buildUnifiedOrder adds the request's
                // own fields.
                String unifiedOrderUrl = builder.buildUrl();

                requestData.buildUnifiedOrder(builder);

                String jsonString = NetworkUtils.postParams(-1, unifiedOrderUrl, builder.getParams());
                // An empty response maps to 106.
                if (StringUtils.isEmptyValue(jsonString)) {
                    trackEvent("pay_fail", "unified_order_error", 106);
                    requestData.setErrorCode(106);
                    return requestData;
                }

                JSONObject json = new JSONObject(jsonString);
                String message = json.optString("message");

                // On failure parseErrorResponse gets the data object, which may be null. On
                // success parseOrderResponse fills in the order details.
                if (!"success".equals(message)) {
                    Logger.debug("UnifiedOrderTask", "get Unified order error: " + jsonString);
                    requestData.parseErrorResponse(json.optJSONObject("data"));
                    trackEvent("pay_fail", "unified_order_error", requestData.getErrorCode());
                } else {
                    requestData.parseOrderResponse(json.optJSONObject("data"));
                }
            } catch (final Exception e) {
                trackEvent("pay_fail", "unified_order_time_out", 0);
                requestData.setErrorCode(107);
            }

            // A task cancelled from the wait dialog returns null, so no second result follows the
            // -1 that was already reported.
            if (isCancelled()) {
                requestData = null;
            }

            return requestData;
        }

        /**
         * 统一下单结果处理
         */
        protected void onUnifiedOrderResult(PayRequestData requestData) {
            super.onPostExecute(requestData);
            if (isCancelled()) return;

            // A null result is reported as 103 and the wait dialog is closed.
            if (requestData == null) {
                String message = getString(activityRef.get(), ResourceLookup.getInstance().getIdentifier("string", "pay_result_param_empty"));
                notifyPayResult(103, message);

                if (null != alertDialog && null != alertDialog.get()) {
                    alertDialog.get().dismiss();
                    alertDialog.get().setOnCancelListener(null);
                }
            } else if (requestData.hasErrorCode()) {
                int errorCode = requestData.getErrorCode();
                // For example, an empty response (106) gets the request-error text. Codes not
                // listed here keep the description that parseErrorResponse left.
                switch (errorCode) {
                    case 103:
                        requestData.setDescription(getString(activityRef.get(), ResourceLookup.getInstance().getIdentifier("string", "pay_result_param_empty")));
                        break;
                    case 1:
                        requestData.setDescription(getString(activityRef.get(), ResourceLookup.getInstance().getIdentifier("string", "pay_result_auth_fail")));
                        break;
                    case 106:
                        requestData.setDescription(getString(activityRef.get(), ResourceLookup.getInstance().getIdentifier("string", "pay_result_request_error")));
                        break;
                    case 107:
                        requestData.setDescription(getString(activityRef.get(), ResourceLookup.getInstance().getIdentifier("string", "pay_result_unified_order_timeout")));
                        break;
                    default:
                        break;
                }
                notifyPayResult(requestData.getErrorCode(), requestData.getDescription());

                if (null != alertDialog && null != alertDialog.get()) {
                    alertDialog.get().dismiss();
                    alertDialog.get().setOnCancelListener(null);
                }
            } else {
                try {
                    //显示支付方式选择弹框
                    trackEvent("select_pay_window", "window_show", 0);
                    // On success the cashier is shown, and showCashierWindow also closes the wait
                    // dialog.
                    showCashierWindow(activityRef.get(), requestData);
                } catch (final Exception e) {
                    // The cashier could not be shown: the failure is reported and the wait dialog closed
                    notifyPayResult(-2, getString(activityRef.get(), ResourceLookup.getInstance().getIdentifier("string", "error_pay")));
                    if (null != alertDialog && null != alertDialog.get()) {
                        alertDialog.get().dismiss();
                        alertDialog.get().setOnCancelListener(null);
                    }
                }
            }
        }

        // 后台任务
        @Override
        protected PayRequestData doInBackground(PayRequestData... requestDatas) {
            return requestUnifiedOrder(requestDatas);
        }

        @Override
        protected void onPostExecute(PayRequestData requestData) {
            onUnifiedOrderResult(requestData);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background request. The wait dialog appears only
            // while the activity is alive.
            if (activityRef.get() != null) {
                showCancelDialog(activityRef.get());
            }
        }

    }

    /**
     * 确认支付
     */
    @Override
    public void onConfirmed(Activity act, PayRequestData payRequestData) {
        // The continue button of the alert dialog returns to the cashier with the same request.
        if (paymentWindow != null && paymentWindow.get() != null) {
            paymentWindow.get().dismiss();
        }
        trackEvent("cancel_payment_window", "continue_btn_click", 0);
        showCashierWindow(act, payRequestData);
    }

    public static SSPayManager getInstance() {
        if (null == instance) {
            throw new IllegalArgumentException("SSPayManager is not init!");
        }
        return instance;

    }

    public String getAccessToken() {
        return accessToken == null ? "" : accessToken;
    }

    public boolean handlePayResult(Intent intent) {
        // Returns true only when the intent carries a pay_result extra and a session exists. Any
        // exception is swallowed and yields false.
        if (intent == null || !intent.hasExtra("pay_result")) {
            return false;
        }
        try {
            String result = intent.getExtras().getString("pay_result");
            SSPaySession session = getInstance().getSession();
            if (session != null) {
                session.notifyResult(result);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    @Override
    public void onCancelled(Activity activity) {
        trackEvent("safety_check_canceled", null, 0);
        // An unfinished create-order task is cancelled in every case. -1 is reported only while
        // the safety-check window exists and the activity is non-null.
        if (createOrderTask != null && createOrderTask.getStatus() != AsyncTask.Status.FINISHED) {
            createOrderTask.cancel(true);
        }
        if (safetyCheckWindow != null && safetyCheckWindow.get() != null && activity != null) {
            safetyCheckWindow.get().dismiss();
            notifyPayResult(-1, getString(activity, ResourceLookup.getInstance().getIdentifier("string", "pay_result_cancle")));
        }
    }

    @Override
    public void onShow(Activity activity, int type, PayRequestData requestData) {
        trackEvent("safety_check_success", null, 0);
        this.payRequestData = requestData;
        // The task receives the current payCallback and the safety-check dialog to dismiss. type
        // is the way the dialog was opened with: 1 or 2 from the cashier, 5 or 6 from the top-up
        // or card dialog.
        createOrderTask = new CreateOrderTask(activity, payCallback, safetyCheckWindow.get());
        requestData.setWay(type);
        AsyncTaskUtils.execute(createOrderTask, new PayRequestData[]{requestData});
    }

    /**
     * A public set that keeps insertion order, filled once by the static block below.
     */
    public static final Set<String> supportedPackages = new LinkedHashSet<String>();

    static {
        supportedPackages.add("com.ss.android.article.news");
        supportedPackages.add("com.ss.android.essay.joke");
    }
}
