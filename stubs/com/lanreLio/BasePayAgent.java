// Stand-in for the pay-agent host framework's BasePayAgent, the base class of the pay agents the
// host loads. The host sets a Listener to hear when an agent has inited and when a pay has ended.
package com.lanreLio;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;

public abstract class BasePayAgent {
    private static final String TAG = "BasePayAgent";

    public interface Listener {
        void onInitFinish(BasePayAgent agent);

        void onPayFinish(BasePayAgent agent, PayParams params);
    }

    protected FeeInfo mFeeInfo;
    private volatile boolean inited;
    private Listener listener;

    public abstract int getPayType();

    public abstract int getPayAttribute();

    public abstract String getFeeInfoFileName();

    public abstract boolean init(Activity activity);

    public abstract void pay(Activity activity, PayParams payParams);

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isInited() {
        return inited;
    }

    // Loads the fee file from the activity's assets; false when it is missing, unreadable or lacks AppId/AppKey
    protected boolean initFeeInfo(Activity activity) {
        try (InputStream in = activity.getAssets().open(getFeeInfoFileName())) {
            FeeInfo info = FeeInfo.parse(in);
            if (TextUtils.isEmpty(info.getValue("AppId")) || TextUtils.isEmpty(info.getValue("AppKey"))) {
                Log.e(TAG, getFeeInfoFileName() + ": AppId or AppKey missing");
                return false;
            }
            mFeeInfo = info;
            return true;
        } catch (Exception e) {
            Log.e(TAG, "cannot read " + getFeeInfoFileName(), e);
            return false;
        }
    }

    // Marks the agent inited and tells the host
    protected void onInitFinish() {
        inited = true;
        if (listener != null) {
            listener.onInitFinish(this);
        }
    }

    // Hands the finished pay (its result and reason set) to the host
    protected void onPayFinish(PayParams payParams) {
        if (listener != null) {
            listener.onPayFinish(this, payParams);
        }
    }
}
