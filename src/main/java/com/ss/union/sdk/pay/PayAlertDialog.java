/*
 * Shows a two-button confirmation before a payment and reports the user's choice to an
 * AlertDialogListener, holding the Activity only through a weak reference. The constructor stores
 * the listener and request. onCreate inflates the layout, fills the four text views from string
 * resources, and wires both buttons and the cancel listener to this object. A continue click
 * forwards the stored request to onConfirmed, while a cancel click or a dialog cancel goes to
 * onPayCancelled. Neither button dismisses the dialog, so closing it is left to the listener.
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

public class PayAlertDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {

    /**
     * Weak so the dialog does not keep the Activity alive; every callback is skipped when get()
     * returns null.
     */
    private WeakReference<Activity> activityRef;
    private AlertDialogListener listener;
    private PayRequestData payRequestData;

    private TextView titleView;
    private TextView contentView;
    private TextView cancelButton;
    private TextView continueButton;

    public interface AlertDialogListener {

        void onConfirmed(Activity activity, PayRequestData payRequestData);

        void onPayCancelled(Activity activity);
    }

    public PayAlertDialog(Activity activity, AlertDialogListener listener, PayRequestData payRequestData) {
        super(activity, ResourceLookup.getInstance().getId("style", "pay_dlg"));
        this.activityRef = new WeakReference<>(activity);
        this.listener = listener;
        this.payRequestData = payRequestData;
        // Outside taps do not cancel, so onCancel fires only from other cancel paths such as the
        // back key, and only after onCreate has registered it.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Forwards to onPayCancelled only while both the listener and the Activity are present.
        if (this.listener != null && this.activityRef.get() != null) {
            this.listener.onPayCancelled(this.activityRef.get());
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel reports onPayCancelled without dismissing; the listener decides whether to close.
        if (v.getId() == this.cancelButton.getId()) {
            if (this.listener != null && this.activityRef.get() != null) {
                this.listener.onPayCancelled(this.activityRef.get());
                return;
            }
        } else if (v.getId() == this.continueButton.getId() && this.listener != null && this.activityRef.get() != null) {
            // The request given to the constructor is passed on unchanged.
            this.listener.onConfirmed(this.activityRef.get(), payRequestData);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a listener no layout is set and no click or cancel handling is attached, so the
        // dialog shows no content.
        if (this.listener == null) {
            return;
        }

        this.setContentView(ResourceLookup.getInstance().getId("layout", "pay_alert_dialog_layout"));
        this.titleView = findViewById(ResourceLookup.getInstance().getId("id", "title"));
        this.contentView = findViewById(ResourceLookup.getInstance().getId("id", "content"));
        this.cancelButton = findViewById(ResourceLookup.getInstance().getId("id", "button_cancle"));
        this.continueButton = findViewById(ResourceLookup.getInstance().getId("id", "button_continue"));
        this.titleView.setText(ResourceLookup.getInstance().getId("string", "pay_alert_dialog_title"));
        this.contentView.setText(ResourceLookup.getInstance().getId("string", "pay_alert_dialog_content"));
        this.cancelButton.setText(ResourceLookup.getInstance().getId("string", "pay_alert_dialog_cancle"));
        this.cancelButton.setOnClickListener(this);
        this.continueButton.setText(ResourceLookup.getInstance().getId("string", "pay_alert_dialog_continue"));
        this.continueButton.setOnClickListener(this);
        setOnCancelListener(this);
    }
}
