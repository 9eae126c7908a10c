package com.ss.union.sdk.pay.Session;

import android.app.Activity;

import com.ss.union.sdk.pay.SSPayCallback;

/**
 * Top-up card payment (way 5). It ends like a card payment; only the event labels differ.
 */
public class TopupPaySession extends CardPaySession {

    public TopupPaySession(Activity context, PayInfo info, SSPayCallback callback) {
        super(context, info, callback);
    }

    @Override
    protected String getLabel() {
        return "topup";
    }
}
