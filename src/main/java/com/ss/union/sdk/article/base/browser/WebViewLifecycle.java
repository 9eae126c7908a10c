package com.ss.union.sdk.article.base.browser;

import android.app.Activity;
import android.webkit.WebView;

public final class WebViewLifecycle {

    private WebViewLifecycle() {
    }

    /**
     * When the activity is finishing, stops the page and loads a blank one so no script or media
     * keeps running.
     */
    public static void onActivityPause(Activity activity, WebView webView) {
        if (activity.isFinishing()) {
            webView.stopLoading();
            webView.loadUrl("about:blank");
        }
    }
}
