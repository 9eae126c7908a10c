/*
 * Builder with a single option. with() creates it, enableHardwareAcceleration can switch
 * acceleration off, and apply() writes the fixed settings to the given WebView. Nothing changes
 * until apply is called, and each call writes the same values again.
 */
package com.ss.union.sdk.article.base.webkit.support;

import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The browser's WebView settings: JavaScript, DOM storage and zoom on, file access off.
 */
public final class WebViewSettingsBuilder {
    /**
     * Defaults to true, so apply leaves the layer type untouched unless acceleration was switched
     * off.
     */
    private boolean hardwareAcceleration = true;

    private WebViewSettingsBuilder() {
    }

    public static WebViewSettingsBuilder with(Context context) {
        return new WebViewSettingsBuilder();
    }

    public WebViewSettingsBuilder enableHardwareAcceleration(boolean enable) {
        this.hardwareAcceleration = enable;
        return this;
    }

    public void apply(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        settings.setAllowFileAccess(false);
        // Without acceleration the WebView draws in software.
        if (!hardwareAcceleration) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
