package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.ss.union.network.ResourceLookup;

import java.lang.ref.WeakReference;

/**
 * Dialog shown while a payment environment is checked; it reports each show and any cancel.
 */
public class PayEnvMonitorDialog extends Dialog {

    public interface EnvMonitorListener {
        void onShow(final Activity activity, int payWay, PayRequestData payRequestData);

        void onCancelled(Activity activity);
    }

    private WeakReference<Activity> activityRef;
    private EnvMonitorListener listener;
    private int payWay;
    private PayRequestData payRequestData;

    PayEnvMonitorDialog(Activity activity, int payWay, PayRequestData payRequestData, EnvMonitorListener listener) {
        super(activity, ResourceLookup.getInstance().getId("style", "pay_dlg"));
        this.activityRef = new WeakReference<>(activity);
        this.payWay = payWay;
        this.payRequestData = payRequestData;
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = this.getContext();

        Log.i("PayEnvMonitorDialog", "onCreate");

        // Only pay ways 1 and 2 with a non-empty prepay id get a layout and a cancel listener;
        // otherwise the dialog stays empty and cancels silently. payRequestData must be non-null
        // for these types.
        if (this.payWay == 2 || this.payWay == 1) {
            if (!TextUtils.isEmpty(this.payRequestData.getPrepayId())) {
                this.setContentView(ResourceLookup.getInstance().getId("layout", "pay_env_monitor_layout"));
                this.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (listener != null && activityRef.get() != null) {
                            listener.onCancelled(activityRef.get());
                        }
                    }
                });
            }
        }
    }

    @Override
    public void show() {
        // Runs after the window is shown. The pay way is passed on every call to
        // show.
        super.show();
        if (this.listener != null && this.activityRef.get() != null) {
            this.listener.onShow(this.activityRef.get(), this.payWay, this.payRequestData);
        }
    }
}
