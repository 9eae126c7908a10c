// Stand-in for the payment provider's app-pay SDK (its PayTask), which the real app links in.
// It talks to no one: pay() answers in the provider's text form, unpaid (4000) unless a test set
// the next answer with setNextResult.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    static final String UNPAID = "resultStatus={4000};memo={};result={}";
    private static String nextResult;

    public PayTask(Activity activity) {
    }

    // The answer for the next pay() only, e.g. "resultStatus={9000};memo={};result={}"
    public static synchronized void setNextResult(String result) {
        nextResult = result;
    }

    public String pay(String orderInfo, boolean showLoading) {
        synchronized (PayTask.class) {
            String result = nextResult != null ? nextResult : UNPAID;
            nextResult = null;
            return result;
        }
    }
}
