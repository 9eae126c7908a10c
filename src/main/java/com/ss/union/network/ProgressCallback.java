package com.ss.union.network;

// Receives progress (0..100) for a key; may be called off the main thread.
public interface ProgressCallback<T> {
    void onProgress(int percent, T key);
}
