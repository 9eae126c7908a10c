/*
 * Null-safe wrappers that pause or resume a WebView and do nothing when given null.
 */
package com.ss.union.core.network;

import android.webkit.WebView;

public class WebViewUtil {

    public static void pauseWebView(WebView webView) {
        if (webView != null) {
            webView.onPause();
        }
    }

    public static void resumeWebView(WebView webView) {
        if (webView != null) {
            webView.onResume();
        }
    }
}
