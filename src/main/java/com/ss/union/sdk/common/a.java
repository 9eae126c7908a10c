package com.ss.union.sdk.common;

import com.ss.union.core.base.CommonDependency;
import com.ss.union.network.Logger;

/**
 * The host hooks CommonDependencyManager loads by this class name, so the name must survive
 * minification. Urls load unchanged and the image reports only go to the log.
 */
public class a implements CommonDependency {
    private static final String TAG = "CommonDependency";

    @Override
    public String rewriteUrl(String url) {
        return url;
    }

    @Override
    public void reportImageLoad(String url, long ms, int length, int status, String host, Throwable err) {
        Logger.d(TAG, "image load " + url + " status " + status + " " + ms + " ms " + length + " bytes host " + host
                + (err != null ? " error " + err : ""));
    }

    @Override
    public void onImageSuccess() {
        Logger.d(TAG, "image success");
    }

    @Override
    public void onImageFailure() {
        Logger.d(TAG, "image failure");
    }

    @Override
    public void reportNetworkType(String url, int netType, long ms) {
        Logger.d(TAG, "network type " + netType + " for " + url + " " + ms + " ms");
    }

    @Override
    public void reportImageError(String url, int netType, int errorNo) {
        Logger.d(TAG, "image error " + errorNo + " network type " + netType + " for " + url);
    }
}
