package com.ss.union.sdk.pay.Session;

/**
 * One payment in progress: started after the order is created, ended by the result it is handed.
 */
public interface SSPaySession {

    void startSession(int totalFee) throws PayException;

    void notifyResult(String result);
}
