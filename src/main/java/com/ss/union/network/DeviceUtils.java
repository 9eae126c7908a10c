package com.ss.union.network;

import android.content.Context;
import android.webkit.WebSettings;

public class DeviceUtils {

    // The WebView default user agent, else the http.agent property.
    public static String getUserAgent(Context context) {
        try {
            return WebSettings.getDefaultUserAgent(context);
        } catch (Throwable t) {
            return System.getProperty("http.agent");
        }
    }
}
