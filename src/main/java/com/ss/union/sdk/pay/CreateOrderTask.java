/*
 * Creates a payment order off the UI thread, then on the UI thread either reports the failure
 * through the caller's callback or hands the returned pay info to a payment session.
 * doInBackground passes the single request to createOrder, which checks it, posts it, and records
 * an error code or the raw response on that same PayRequestData. onPostExecute passes it on to
 * onCreateOrderResult, which turns error codes into localized descriptions and then tries to
 * dismiss the safety-check dialog. The activity, callback and dialog are held only weakly, so each
 * use checks for null.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.ss.union.network.Logger;
import com.ss.union.network.NetworkUtils;
import com.ss.union.network.RequestBuilder;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.StringUtils;
import com.ss.union.network.ToastUtil;
import com.ss.union.sdk.pay.Session.PayException;
import com.ss.union.sdk.pay.Session.SSPaySession;
import com.ss.union.sdk.pay.Session.UnsupportedPayWayException;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class CreateOrderTask extends AsyncTask<PayRequestData, Void, PayRequestData> {

    private WeakReference<Activity> activityRef;
    private WeakReference<SSPayCallback> callbackRef;
    private WeakReference<PayEnvMonitorDialog> windowRef;
    /**
     * Written by createOrder on the background thread and read later by startPaySdk on the UI
     * thread. It stays 0 if the input array is rejected.
     */
    private int totalFee = 0;

    CreateOrderTask(Activity activity, SSPayCallback callback, PayEnvMonitorDialog safetyCheckDialog) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.callbackRef = new WeakReference<SSPayCallback>(callback);
        this.windowRef = new WeakReference<PayEnvMonitorDialog>(safetyCheckDialog);
    }

    // 创建订单
    protected PayRequestData createOrder(PayRequestData... requestDatas) {
        // Only exactly one non-null request is accepted. Any other input returns null, which
        // onCreateOrderResult reports as code 103.
        if (requestDatas == null || requestDatas.length != 1 || requestDatas[0] == null) {
            SSPayManager.getInstance().trackEvent("pay_fail", "create_order_error", 103);
            return null;
        }
        SSPayManager.getInstance().trackEvent("call_create_order", null, 0);
        PayRequestData requestData = requestDatas[0];
        totalFee = requestData.getTotalFee();
        // Resets the error code and description on the shared request object before this attempt
        // fills them in.
        requestData.setErrorCode(0);
        requestData.setDescription("");
        // A request whose pay way fails isWayValid is reported as 103 without any network call.
        if (!requestData.isWayValid()) {
            SSPayManager.getInstance().trackEvent("pay_fail", "create_order_error", 103);
            requestData.setErrorCode(103);
            return requestData;
        }
        try {
            RequestBuilder builder = new RequestBuilder("https://api.example/pay/sdk/create_order/");
            // buildCreateOrder adds the request's own fields to the builder, and the builder's URL
            // and params are then posted together.
            requestData.buildCreateOrder(builder);
            String jsonString = NetworkUtils.postParams(-1, builder.getUrl(), builder.getParams());
            // An empty response maps to 109.
            if (StringUtils.isEmptyValue(jsonString)) {
                SSPayManager.getInstance().trackEvent("pay_fail", "create_order_error", 109);
                requestData.setErrorCode(109);
                return requestData;
            }
            JSONObject json = new JSONObject(jsonString);
            String message = json.optString("message");
            // Any message other than "success" is a failure. A missing data object gives 108;
            // otherwise parseErrorResponse sets the code that is tracked.
            if (!"success".equals(message)) {
                Logger.debug("payRequestData", "get create order error: " + jsonString);
                JSONObject data = json.optJSONObject("data");
                if (data == null) {
                    SSPayManager.getInstance().trackEvent("pay_fail", "create_order_error", 108);
                    requestData.setErrorCode(108);
                    return requestData;
                }
                requestData.parseErrorResponse(data);
                SSPayManager.getInstance().trackEvent("pay_fail", "create_order_error", requestData.getErrorCode());
                return requestData;
            } else {
                // On success the whole response text, not just its data object, is stored as the
                // pay info for the session to parse.
                requestData.setPayInfo(jsonString);
                return requestData;
            }
        } catch (final Exception e) {
            Logger.error("GameSdk", "result exception", e);
            SSPayManager.getInstance().trackEvent("create_order_time_out", null, 0);
            requestData.setErrorCode(110);
            return requestData;
        }
    }

    // 创建订单返回结果
    protected void onCreateOrderResult(PayRequestData result) {
        super.onPostExecute(result);
        // SSPayManager.onCancelled cancels this task and itself dismisses the dialog and reports
        // -1, so a cancelled task reports nothing.
        if (isCancelled()) {
            return;
        }
        if (result == null) {
            //参数为空  直接提示
            if (callbackRef != null && callbackRef.get() != null) {
                // If the activity has been collected, SSPayManager.getString returns an empty
                // string and the message is blank.
                callbackRef.get().onPayResult(103, SSPayManager.getString(activityRef.get(), ResourceLookup.getInstance().getIdentifier("string", "pay_result_param_empty")));
            }
            if (windowRef != null && windowRef.get() != null) {
                windowRef.get().dismiss();
            }
            return;
        } else if (result.hasErrorCode()) {
            int errorCode = result.getErrorCode();
            // For example, an empty response set 109 in createOrder and is shown here with the
            // request-error text. Any other code keeps the description already on the request.
            switch (errorCode) {
                case 103:
                    result.setDescription(SSPayManager.getString(activityRef.get(), ResourceLookup.getInstance().getIdentifier("string", "pay_result_param_empty")));
                    break;
                case 108:
                    result.setDescription("data数据为空");
                    break;
                case 1:
                    result.setDescription(SSPayManager.getString(activityRef.get(), ResourceLookup.getInstance().getIdentifier("string", "pay_result_auth_fail")));
                    break;
                case 109:
                    result.setDescription(SSPayManager.getString(activityRef.get(), ResourceLookup.getInstance().getIdentifier("string", "pay_result_request_error")));
                    break;
                case 110:
                    result.setDescription(SSPayManager.getString(activityRef.get(), ResourceLookup.getInstance().getIdentifier("string", "pay_result_create_order_time")));
                    break;
                default:
                    break;
            }
            if (callbackRef != null && callbackRef.get() != null) {
                callbackRef.get().onPayResult(result.getErrorCode(), result.getDescription());
            }

            if (windowRef != null && windowRef.get() != null) {
                windowRef.get().dismiss();
            }
            return;
        } else {
            // Pay info is handed over before the safety-check dialog is dismissed.
            startPaySdk(result.getPayInfo());
            //关闭弹框
            if (windowRef != null && windowRef.get() != null) {
                windowRef.get().dismiss();
            }
        }
    }

    /**
     * Without a live activity nothing happens. A null payInfo only shows a toast, and the callback
     * is not called.
     */
    private void startPaySdk(String payInfo) {
        Activity activity = null;
        if (activityRef != null && activityRef.get() != null) {
            activity = activityRef.get();
        }
        if (activity == null) {
            return;
        }
        if (payInfo == null) {
            ToastUtil.showRes(activityRef.get(), ResourceLookup.getInstance().getIdentifier("string", "error_param"));
            return;
        }
        if (isCancelled()) {
            return;
        }

        try {
            SSPayManager.getInstance().trackEvent("call_payment_sdk", null, 0);
            // A null session is skipped silently. An unsupported way is only tracked, with no
            // callback.
            SSPaySession paySession = SSPayManager.getInstance().createPaySession(activity, payInfo, callbackRef.get());
            if (paySession != null) {
                SSPayManager.getInstance().trackEvent("payment_session", null, 0);
                // Passes on the fee captured in createOrder.
                paySession.startSession(totalFee);
            }
        } catch (UnsupportedPayWayException e) {//不支持的支付方式
            SSPayManager.getInstance().trackEvent("pay_fail", "not_supported_payment_method", 0);
        } catch (PayException e) {
            // A PayException is shown as a toast only when it carries a positive message resource
            // id.
            if (e.getMessageResId() > 0) {
                ToastUtil.showRes(activityRef.get(), e.getMessageResId());
            }
        }
    }

    @Override
    protected PayRequestData doInBackground(PayRequestData... requestDatas) {
        return createOrder(requestDatas);
    }

    @Override
    protected void onPostExecute(PayRequestData result) {
        onCreateOrderResult(result);
    }

}
