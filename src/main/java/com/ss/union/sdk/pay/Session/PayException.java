package com.ss.union.sdk.pay.Session;

/**
 * Thrown when a session cannot start; carries the string resource id of the text to show.
 */
public class PayException extends Exception {
    private final int messageResId;

    public PayException(int messageResId) {
        this.messageResId = messageResId;
    }

    public int getMessageResId() {
        return messageResId;
    }
}
