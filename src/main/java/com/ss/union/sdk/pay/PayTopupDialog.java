/*
 * Adds a row of fixed top-up amounts to the card number and password fields of PayCardDialog.
 * onCreate builds one tagged text item per amount, and tapping one stores the amount on the
 * request and disables that item to mark it. Confirm needs an amount and both fields before it
 * dismisses and passes the request to the CardDialogListener. The close button dismisses and
 * reports onDialogClosed, and all click handling stays here without calling the parent's onClick.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.union.network.ResourceLookup;
import com.ss.union.network.ToastUtil;
import com.ss.union.sdk.common.ui.view.WrapLineFlowLayout;

import java.util.Iterator;
import java.util.List;

public class PayTopupDialog extends PayCardDialog {

    private LayoutInflater inflater;
    /**
     * Amounts to offer, in list order; must be non-null because onCreate iterates it.
     */
    private List<Integer> amounts;
    private View topupSection;
    private WrapLineFlowLayout topupLayout;

    public PayTopupDialog(Activity activity, PayRequestData payRequestData, PayCardDialog.CardDialogListener listener, List<Integer> amounts) {
        super(activity, payRequestData, listener);
        this.inflater = LayoutInflater.from(activity);
        this.amounts = amounts;
    }

    @Override
    protected int getLayoutId() {
        return ResourceLookup.getInstance().getId("layout", "pay_topup_dialog_layout");
    }

    @Override
    protected int getTitleResId() {
        return ResourceLookup.getInstance().getId("string", "pay_topup_dialog_title");
    }

    @Override
    protected void initInputViews() {
        // The parent clears the hint, so the hint must be set after the super call; this runs
        // inside super.onCreate, before the top-up row exists.
        super.initInputViews();
        this.numberInput.setHint(ResourceLookup.getInstance().getId("string", "pay_input_card_number_hint"));
    }

    @Override
    public void onClick(View v) {
        // Only amount items carry a tag, so a tag marks an amount tap and is read as its Integer
        // amount.
        if (v.getTag() != null) {
            Integer tag = (Integer) v.getTag();
            this.payRequest.setTopup(tag.intValue());

            int count = this.topupLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View item = this.topupLayout.getChildAt(i);
                // The chosen item is disabled and all others enabled, so only the tapped one looks
                // selected and tapping it again does nothing.
                if (item == v) {
                    item.setEnabled(false);
                } else {
                    item.setEnabled(true);
                }
            }
        } else if (v.getId() == this.confirmButton.getId()) {
            // getTopup is unboxed below, so the request must hold a top-up value before confirm;
            // an amount of 0 or less counts as missing.
            Integer topup = this.payRequest.getTopup();
            String number = this.numberInput.getEditableText().toString();
            String password = this.passwordInput.getEditableText().toString();
            // Rejects a missing amount as well as empty fields; the dialog stays open for the
            // user to complete them.
            if (topup.intValue() <= 0 || TextUtils.isEmpty(number) || TextUtils.isEmpty(password)) {
                ToastUtil.showToast(getContext(), ResourceLookup.getInstance().getId("string", "pay_topup_input_empty"));
            } else if (this.callback != null && this.callback instanceof PayCardDialog.CardDialogListener && this.activityRef.get() != null) {
                this.dismiss();
                PayCardDialog.CardDialogListener listener = (PayCardDialog.CardDialogListener) this.callback;
                this.payRequest.setNumber(number); this.payRequest.setPassword(password);
                listener.onConfirmed(this.activityRef.get(), this.payRequest);
            }
        } else if (v.getId() == this.closeButton.getId() && this.callback != null && this.activityRef.get() != null) {
            // Close dismisses before reporting onDialogClosed with the request as it stands,
            // including any chosen amount.
            this.dismiss();
            this.callback.onDialogClosed(this.activityRef.get(), this.payRequest);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.topupSection = this.findViewById(ResourceLookup.getInstance().getId("id", "topup"));
        this.topupLayout = this.topupSection.findViewById(ResourceLookup.getInstance().getId("id", "topup_line_wraplineflow"));
        for (Iterator iterator = this.amounts.iterator(); iterator.hasNext(); ) {
            Integer amount = (Integer) iterator.next();
            // Inflated against topupLayout without attaching, then added with wrap-content width
            // and height.
            TextView textView = (TextView) inflater.inflate(ResourceLookup.getInstance().getId("layout", "pay_topup_item_layout"), this.topupLayout, false);
            textView.setOnClickListener(this);
            textView.setTag(amount);
            textView.setText(String.valueOf(amount));
            this.topupLayout.addView(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
