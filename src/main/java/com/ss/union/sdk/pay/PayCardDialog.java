/*
 * Adds a card number field, a numeric password field and a confirm button to the PayDialog base,
 * and hands the entered values to a CardDialogListener. onCreate lets the base set up first, finds
 * each field inside its own section, labels them, then calls initInputViews. That hook configures
 * input types and looks up the confirm button before the click listener is attached to it. A
 * confirm click checks both fields, writes them into the inherited request and reports it through
 * the inherited callback, while other clicks go to the base class.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.union.network.ResourceLookup;
import com.ss.union.network.ToastUtil;

public class PayCardDialog extends PayDialog {

    protected interface CardDialogListener extends PayDialog.PayCallback {

        void onConfirmed(Activity activity, PayRequestData payRequestData);
    }

    private View numberSection;
    private View passwordSection;

    protected TextView numberLabel;
    protected TextView passwordLabel;
    protected EditText numberInput;
    protected EditText passwordInput;
    protected TextView confirmButton;

    public PayCardDialog(Activity activity, PayRequestData payRequestData, CardDialogListener listener) {
        super(activity, payRequestData, listener);
    }

    @Override
    protected int getLayoutId() {
        return ResourceLookup.getInstance().getId("layout", "pay_card_dialog_layout");
    }

    @Override
    protected int getTitleResId() {
        return ResourceLookup.getInstance().getId("string", "pay_card_dialog_title");
    }

    /**
     * Overridable hook run from onCreate after the inputs are found; it also assigns
     * confirmButton, so an override must call this version before onCreate attaches the click
     * listener.
     */
    protected void initInputViews() {
        this.numberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        this.numberInput.setHint("");
        // The password field accepts digits only and masks them.
        this.passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        this.passwordInput.setHint("");
        this.confirmButton = this.findViewById(ResourceLookup.getInstance().getId("id", "confirm_tv"));
    }

    @Override
    public void onClick(View v) {
        // An empty field keeps the dialog open under the toast; other clicks close it.
        if (this.confirmButton.getId() == v.getId()) {
            String number = this.numberInput.getEditableText().toString();
            String password = this.passwordInput.getEditableText().toString();
            if (TextUtils.isEmpty(number) || TextUtils.isEmpty(password)) {
                ToastUtil.showToast(getContext(), ResourceLookup.getInstance().getId("string", "pay_card_input_empty"));
            } else if (this.callback != null && this.callback instanceof CardDialogListener && this.activityRef.get() != null) {
                // Dismisses before the listener runs; the entered values travel on the shared
                // request object, which the listener then receives.
                dismiss();
                CardDialogListener listener = (CardDialogListener) this.callback;
                this.payRequest.setNumber(number); this.payRequest.setPassword(password);
                listener.onConfirmed(this.activityRef.get(), this.payRequest);
            }
        } else {
            // Other views, such as those set up by PayDialog, keep the base handling, which dismisses.
            super.onClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.numberSection = this.findViewById(ResourceLookup.getInstance().getId("id", "number"));
        // Both sections use the same child ids, so each label and input is looked up within its
        // section rather than in the whole dialog.
        this.numberLabel = this.numberSection.findViewById(ResourceLookup.getInstance().getId("id", "input_label"));
        this.numberInput = this.numberSection.findViewById(ResourceLookup.getInstance().getId("id", "input"));
        this.passwordSection = this.findViewById(ResourceLookup.getInstance().getId("id", "password"));
        this.passwordLabel = this.passwordSection.findViewById(ResourceLookup.getInstance().getId("id", "input_label"));
        this.passwordInput = this.passwordSection.findViewById(ResourceLookup.getInstance().getId("id", "input"));

        this.numberLabel.setText(ResourceLookup.getInstance().getId("string", "pay_input_card_number_label"));
        this.passwordLabel.setText(ResourceLookup.getInstance().getId("string", "pay_input_card_password_label"));

        this.initInputViews();

        this.confirmButton.setOnClickListener(this);
    }
}
