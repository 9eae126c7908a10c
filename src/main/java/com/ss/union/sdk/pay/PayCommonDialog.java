/*
 * Generic two-button dialog that reports continue or cancel to a CommonDialogListener through a
 * weakly held Activity. It follows the same flow as PayAlertDialog, but it sets no texts itself,
 * carries no request, and calls onCancelled instead of onPayCancelled.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ss.union.network.ResourceLookup;

import java.lang.ref.WeakReference;

public class PayCommonDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    private WeakReference<Activity> activityRef;
    private CommonDialogListener listener;

    private TextView titleView;
    private TextView contentView;
    private TextView cancelButton;
    private TextView continueButton;

    public interface CommonDialogListener {

        void onConfirmed(Activity activity, PayRequestData payRequestData);

        void onCancelled(Activity activity);
    }

    public PayCommonDialog(Activity activity, CommonDialogListener listener) {
        super(activity, ResourceLookup.getInstance().getId("style", "pay_dlg"));
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
        // Outside taps are ignored; a dialog cancel reaches onCancelled once onCreate has set the
        // cancel listener.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.listener != null && this.activityRef.get() != null) {
            this.listener.onCancelled(this.activityRef.get());
        }
    }

    @Override
    public void onClick(View v) {
        // Neither branch dismisses, so the listener must close the dialog; with no listener or no
        // Activity, a cancel click does nothing.
        if (v.getId() == this.cancelButton.getId()) {
            if (this.listener != null && this.activityRef.get() != null) {
                this.listener.onCancelled(this.activityRef.get());
                return;
            }
        } else if (v.getId() == this.continueButton.getId() && this.listener != null && this.activityRef.get() != null) {
            // No request is held here, so the listener always receives null as the request.
            this.listener.onConfirmed(this.activityRef.get(), null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no listener nothing is inflated and no view is wired.
        if (this.listener == null) {
            return;
        }

        this.setContentView(ResourceLookup.getInstance().getId("layout", "common_dialog_layout"));
        this.titleView = findViewById(ResourceLookup.getInstance().getId("id", "title"));
        this.contentView = findViewById(ResourceLookup.getInstance().getId("id", "content"));
        this.cancelButton = findViewById(ResourceLookup.getInstance().getId("id", "button_cancle"));
        this.continueButton = findViewById(ResourceLookup.getInstance().getId("id", "button_continue"));
        this.cancelButton.setOnClickListener(this);
        this.continueButton.setOnClickListener(this);
        setOnCancelListener(this);
    }
}
