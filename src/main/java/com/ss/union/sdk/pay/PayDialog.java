/*
 * Base dialog for a payment screen. A subclass supplies the layout and the title, and onCreate
 * fills the views from a PayRequestData that has already parsed the order response. Views, strings
 * and the dialog style are looked up by name through ResourceLookup. Pressing the close button and
 * cancelling with back both end in PayCallback.onDialogClosed, but only while the weakly held
 * activity still exists. Tapping the telephone line dials the number shown there.
 */
package com.ss.union.sdk.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.union.core.network.MoneyFormatter;
import com.ss.union.network.PushSupport;
import com.ss.union.network.ResourceLookup;

import java.lang.ref.WeakReference;

abstract public class PayDialog extends Dialog implements DialogInterface.OnCancelListener, View.OnClickListener {
    WeakReference<Activity> activityRef;
    PayRequestData payRequest;
    PayCallback callback;
    TextView currencyView;
    TextView priceView;
    ImageView closeButton;

    private TextView nameView;
    private TextView titleView;
    private TextView telephoneView;
    abstract protected int getLayoutId();
    abstract protected int getTitleResId();

    PayDialog(Activity activity, PayRequestData paySdkRequestData, PayCallback payCallback) {
        super(activity, ResourceLookup.getInstance().getIdentifier("style", "pay_dlg"));
        // The activity is held weakly so an open dialog does not keep it alive; callbacks are
        // skipped once it is gone.
        this.activityRef = new WeakReference<>(activity);
        this.payRequest = paySdkRequestData;
        this.callback = payCallback;
        // Only the close button or a cancel reports closing; a touch outside the dialog does
        // nothing.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.e("AdsPayDialog", "onCancel: ");
        if (callback != null && activityRef.get() != null) {
            callback.onDialogClosed(activityRef.get(), payRequest);
        }
    }

    @Override
    public void onClick(View v) {
        // A plain dismiss does not trigger the cancel listener, so on this path the callback runs
        // once, from here.
        dismiss();

        if (callback != null && activityRef.get() != null) {
            callback.onDialogClosed(activityRef.get(), payRequest);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        Log.i("AdsPayDialog", "onCreate");
        getContext();
        // Without a request or a callback, no layout is set and no view or listener is wired up.
        if (payRequest == null || callback == null) {
            return;
        }
        setContentView(getLayoutId());

        closeButton = findViewById(ResourceLookup.getInstance().getIdentifier("id", "close"));
        titleView = findViewById(ResourceLookup.getInstance().getIdentifier("id", "title"));
        nameView = findViewById(ResourceLookup.getInstance().getIdentifier("id", "commodity_name"));
        priceView = findViewById(ResourceLookup.getInstance().getIdentifier("id", "commodity_price"));
        currencyView = findViewById(ResourceLookup.getInstance().getIdentifier("id", "currency"));

        titleView.setText(getTitleResId());

        if (!TextUtils.isEmpty(payRequest.getSubjectDisplay())) {
            nameView.setText(payRequest.getSubjectDisplay());
        } else {
            nameView.setText("");
        }
        // The amount is the server's fee divided by 100, so 1999 gives 19.99, which is passed to
        // MoneyFormatter with 2. Zero or less shows 0.00.
        if (payRequest.getTotalFeeYuan() > 0) {
            priceView.setText(MoneyFormatter.format(String.valueOf(payRequest.getTotalFeeYuan()), 2));
        } else {
            priceView.setText("0.00");
        }
        // parseOrderResponse sets the state to 1, which picks the rmb string. A request that was
        // never parsed stays at 0 and shows no currency.
        switch (payRequest.getParseState()) {
            case 1:
                currencyView.setText(ResourceLookup.getInstance().getIdentifier("string", "pay_dialog_currency_rmb"));
                break;
            case 2:
                currencyView.setText(ResourceLookup.getInstance().getIdentifier("string", "pay_dialog_currency_us"));
                break;
            default:
                currencyView.setText("");
                break;
        }

        closeButton.setOnClickListener(this);
        // Registered here so that cancelling with the back key reaches onCancel.
        setOnCancelListener(this);

        telephoneView = findViewById(ResourceLookup.getInstance().getIdentifier("id", "telephone"));
        // Falls back to the packaged telephone string when the order response gave no number.
        if (!TextUtils.isEmpty(payRequest.getConsultTelephone())) {
            telephoneView.setText(payRequest.getConsultTelephone());
        } else {
            telephoneView.setText(ResourceLookup.getInstance().getIdentifier("string", "pay_consult_telephone"));
        }

        telephoneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Dials whatever text the view shows, so the fallback number is dialled too;
                    // any failure is ignored.
                    PushSupport.dial(getContext() ,telephoneView.getText().toString());
                } catch (Exception e) {
                    //nothing
                }
            }
        });
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.e("AdsPayDialog", "onDetachedFromWindow: ");
    }

    public interface PayCallback {
        void onDialogClosed(Activity activity, PayRequestData paySdkRequestData);
    }
}
