/*
 * Bridges a WebView file-input request to an activity result. onShowFileChooser stores the page's
 * callback and starts the chooser intent from the fragment. onActivityResult must be forwarded by
 * the host fragment; it hands the parsed result back once and then clears the stored callback.
 * Only one callback is held at a time, and a new request replaces the old one.
 */
package com.ss.union.sdk.article.base.webkit.support;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Serves a page's <input type=file> by starting the chooser from the fragment. The fragment
 * passes its onActivityResult on to this client.
 */
public class BaseChromeClient extends WebChromeClient {
    /**
     * Request code that marks results belonging to this client; onActivityResult ignores every
     * other code.
     */
    private static final int REQUEST_FILE_CHOOSER = 0x3001;
    private final Fragment fragment;
    private ValueCallback<Uri[]> filePathCallback;

    public BaseChromeClient(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Stored before starting the chooser so the result can find it. It is cleared again when
        // no activity handles the intent, and returning false then tells the WebView that no
        // chooser was shown.
        filePathCallback = callback;
        try {
            fragment.startActivityForResult(params.createIntent(), REQUEST_FILE_CHOOSER);
            return true;
        } catch (ActivityNotFoundException e) {
            filePathCallback = null;
            return false;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER || filePathCallback == null) {
            return;
        }
        // A cancelled result is delivered as well, so the page's pending request always ends;
        // clearing the callback afterwards turns a repeated result into a no-op.
        filePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
        filePathCallback = null;
    }
}
