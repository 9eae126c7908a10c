package com.ss.union.sdk.common;

import android.content.Context;

/**
 * Name and version of the host app, as the browser bridge reports them to pages.
 */
public interface AppInfoProvider {
    Context getContext();

    String getAppName();

    String getVersionName();

    int getVersionCode();
}
