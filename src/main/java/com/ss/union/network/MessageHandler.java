package com.ss.union.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Hands messages to a weakly held callback, so a pending message does not keep its owner alive.
 */
public class MessageHandler extends Handler {

    public interface MessageCallback {
        void handleMsg(Message msg);
    }

    private final WeakReference<MessageCallback> callbackRef;

    // Binds to the current thread's looper, else the main looper.
    public MessageHandler(MessageCallback callback) {
        this(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper(), callback);
    }

    public MessageHandler(Looper looper, MessageCallback callback) {
        super(looper);
        this.callbackRef = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        MessageCallback callback = callbackRef.get();
        if (callback != null) {
            callback.handleMsg(msg);
        }
    }
}
