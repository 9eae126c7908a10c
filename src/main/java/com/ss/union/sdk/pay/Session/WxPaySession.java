/*
 * Hands a payment to an external service found in one of SSPayManager.supportedPackages and talks
 * to it through Messenger messages. The constructor binds when the service is found. startPay
 * sends message 0 with the prepayid, encoded rawJson and, when available, the latest task's
 * intent. If not yet connected, startPay sets pendingStart so onServiceConnected retries it. The
 * service answers with message 1 on replyMessenger; handleMsg matches the prepayid, and finishPay
 * delivers the result, acknowledges with message 2 and unbinds. serviceMessenger is the shared
 * link state, cleared on disconnect or send failure.
 */
package com.ss.union.sdk.pay.Session;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Pair;

import com.ss.union.network.Logger;
import com.ss.union.network.MessageHandler;
import com.ss.union.network.PushSupport;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.StringUtils;
import com.ss.union.sdk.common.stats.SessionTracker;
import com.ss.union.sdk.pay.SSPayCallback;
import com.ss.union.sdk.pay.SSPayManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class WxPaySession extends PaySession implements MessageHandler.MessageCallback {
    /**
     * Null until the service connects; startPay and sendResult only send while it is set.
     */
    private Messenger serviceMessenger = null;
    /**
     * Replies from the service are dispatched to handleMsg through this handler.
     */
    private final Handler messageHandler = new MessageHandler(this);
    private final Messenger replyMessenger = new Messenger(messageHandler);
    /**
     * Set when startPay runs before the binding completes, so the connection callback starts the
     * payment.
     */
    private final AtomicBoolean pendingStart = new AtomicBoolean(false);
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // A PayException from the deferred start is turned into a "-1" result, which
            // handlePayResult reports as -2.
            serviceMessenger = new Messenger(iBinder);
            if (pendingStart.get()) {
                try {
                    startPay();
                } catch (PayException e) {
                    finishPay("-1", false);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceMessenger = null;
        }
    };
    private WeakReference<Activity> activityRef;

    public WxPaySession(Activity context, PayInfo payInfo, SSPayCallback callback) {
        super(payInfo, callback);
        activityRef = new WeakReference<>(context);
        // The pair's flag says whether the service exists, and its second value is the package to
        // bind to.
        Pair<Boolean, String> pair = PushSupport.findService(context, SSPayManager.supportedPackages, "com.ss.android.newmedia.pay.WXPayService");
        if (pair != null && pair.first) {
            bindWxService(pair.second);
        }
    }

    /**
     * A non-empty result goes through notifyResult, which also ends the session; an empty or null
     * one only ends the session. The acknowledgement is sent before unbinding so it goes out while
     * the link is still up.
     */
    private void finishPay(String result, boolean send) {
        if (!TextUtils.isEmpty(result)) {
            notifyResult(result);
        } else {
            SSPayManager.getInstance().onSessionEnd(this);
        }
        if (send) {
            sendResult();
        }
        unbindWxService();
    }

    private void bindWxService(String packageName) {
        if (activityRef == null || activityRef.get() == null) {
            return;
        }
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, "com.ss.android.newmedia.pay.WXPayService"));
        activityRef.get().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void unbindWxService() {
        // Unbinds only while a messenger is held, so a session that never connected does not call
        // unbindService.
        if (serviceMessenger == null) {
            return;
        }
        if (activityRef.get() == null) {
            return;
        }
        activityRef.get().unbindService(connection);
    }

    private void sendResult() {
        if (serviceMessenger != null) {
            try {
                // Message 2 acknowledges that the result for this prepayid was received.
                Message msg = Message.obtain(null, 2);
                msg.replyTo = replyMessenger;
                Bundle reply = new Bundle();
                reply.putString("prepayid", payInfo.prepayId);
                Logger.debug("WXPaySession", "sendResultReceived prePayId = " + payInfo.prepayId);
                msg.obj = reply;
                serviceMessenger.send(msg);
            } catch (Exception e) {
                // A failed send drops the link so later calls do not try to use it.
                if (serviceMessenger != null) {
                    try {
                        unbindWxService();
                        serviceMessenger = null;
                    } catch (Exception e2) {
                    }
                }
            }
        }
    }

    @Override
    protected void startPay() throws PayException {
        if (serviceMessenger != null) {
            try {
                // A missing prepayId or rawJson finishes as "-1" with no acknowledgement.
                if (TextUtils.isEmpty(payInfo.prepayId) || TextUtils.isEmpty(payInfo.rawJson)) {
                    finishPay("-1", false);
                    return;
                }
                Message msg = Message.obtain(null, 0);
                msg.replyTo = replyMessenger;
                Bundle reply = new Bundle();
                reply.putString("prepayid", payInfo.prepayId);
                reply.putString("request", StringUtils.encode(payInfo.rawJson));
                try {
                    // Lookup of the most recent task is best effort; any failure is ignored and
                    // taskintent is simply omitted.
                    ActivityManager am = (ActivityManager) activityRef.get().getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RecentTaskInfo> list = am.getRecentTasks(1, ActivityManager.RECENT_IGNORE_UNAVAILABLE);
                    Intent taskIntent = null;
                    ActivityManager.RecentTaskInfo taskInfo = null;
                    if (list != null && list.size() > 0) {
                        taskInfo = list.get(0);
                    }
                    if (taskInfo != null && taskInfo.baseIntent != null) {
                        taskIntent = taskInfo.baseIntent;
                        reply.putString("taskintent", taskIntent.toUri(Intent.URI_INTENT_SCHEME));
                    }
                } catch (Exception e) {
                }
                Logger.debug("WXPaySession", "prePayId = " + payInfo.prepayId + " request = " + payInfo.rawJson);
                msg.obj = reply;
                serviceMessenger.send(msg);
            } catch (Exception e) {
                if (serviceMessenger != null) {
                    try {
                        unbindWxService();
                        serviceMessenger = null;
                    } catch (Exception e2) {
                    }
                }
                // startSession catches this, ends the session and rethrows it to the caller.
                throw new PayException(ResourceLookup.getInstance().getString("string", "error_pay"));
            }
        } else {
            // Not connected yet: if the service exists, wait for the binding; otherwise finish at
            // once with "-1".
            Pair<Boolean, String> pair = PushSupport.findService(activityRef.get(), SSPayManager.supportedPackages, "com.ss.android.newmedia.pay.WXPayService");
            if (pair != null && pair.first) {
                // start once the service connection is established
                pendingStart.compareAndSet(false, true);
            } else {
                finishPay("-1", false);
            }
        }
    }

    @Override
    protected void handlePayResult(String msg, SSPayCallback callback) {
        if ("0".equals(msg)) {
            // 支付成功
            callback.onPayResult(0, msg);
            SessionTracker.trackEvent(activityRef.get(), "pay_success", "weixin_pay_success", totalFee);
        } else {
            // "-2" maps to -1 as a cancel; any other non-"0" value, such as the "-1" from
            // finishPay, maps to -2.
            callback.onPayResult("-2".equals(msg) ? -1 : -2, msg);
        }
    }

    @Override
    public void handleMsg(Message msg) {
        try {
            switch (msg.what) {
                case 1:
                    Bundle bundle = (Bundle) msg.obj;
                    String prePayId = bundle.getString("prepayid");
                    String result = bundle.getString("result");
                    // A reply carrying another prepayid, or none, is ignored so it cannot finish
                    // this order.
                    if (TextUtils.isEmpty(prePayId) || !prePayId.equals(payInfo.prepayId)) {
                        break;
                    }
                    Logger.debug("WXPaySession", "prePayId = " + prePayId + " notify result = " + result);
                    // A reply without a result key only ends the session, but still sends the
                    // acknowledgement and unbinds.
                    finishPay(result, true);
                    break;

                default:
                    break;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
