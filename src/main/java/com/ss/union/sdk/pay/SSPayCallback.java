package com.ss.union.sdk.pay;

/**
 * Receives the outcome of a payment: 0 paid, -1 cancelled, -2 failed, or an error code with its text.
 */
public interface SSPayCallback {

    void onPayResult(int code, String message);
}
