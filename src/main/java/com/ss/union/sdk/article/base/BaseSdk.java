package com.ss.union.sdk.article.base;

import android.content.Context;

import com.ss.union.network.ResourceLookup;
import com.ss.union.sdk.SdkResources;
import com.ss.union.sdk.SdkType;
import com.ss.union.sdk.article.base.download.AppUtil;
import com.ss.union.sdk.common.stats.SessionTracker;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Base of the SDK entry points. The constructor binds the app context, starts the session, picks
 * the strings for the SdkType and installs the ArticleSdk. Overrides called from here run before
 * the subclass fields are set, so they may only touch statics.
 */
public abstract class BaseSdk {
    protected WeakReference<Context> contextRef;
    private final String clientKey;

    protected BaseSdk(Context context, String clientKey, SdkType type) {
        Context appContext = context.getApplicationContext();
        this.contextRef = new WeakReference<>(appContext);
        this.clientKey = clientKey;
        initContext(appContext);
        Map<String, Integer> strings = new HashMap<>();
        initStrings(type, strings);
        SdkResources.setStrings(strings);
        ArticleSdk.install(createArticleSdk());
        // Callbacks queued before init now run on the main looper.
        ArticleSdk.getInstance().notifyInitCompleted();
    }

    protected void initContext(Context context) {
        AppUtil.setAppContext(context);
        ResourceLookup.init(context);
        SessionTracker.init(context);
    }

    /**
     * No defaults here: SdkResources looks a key the map lacks up by its own name.
     */
    protected void initStrings(SdkType type, Map<String, Integer> strings) {
    }

    protected ArticleSdk createArticleSdk() {
        return new ArticleSdk(this);
    }

    /**
     * Adds client_key and version unless the request already has them.
     */
    public void signParams(List<BasicNameValuePair> params, boolean isPost) {
        putIfAbsent(params, "client_key", clientKey);
        putIfAbsent(params, "version", String.valueOf(getVersion()));
    }

    private static void putIfAbsent(List<BasicNameValuePair> params, String name, String value) {
        for (BasicNameValuePair pair : params) {
            if (name.equals(pair.getName())) {
                return;
            }
        }
        params.add(new BasicNameValuePair(name, value));
    }

    public String getClientKey() {
        return clientKey;
    }

    public abstract String getSdkName();

    public abstract int getVersionCode();

    public int getVersion() {
        return getVersionCode();
    }

    public void onEvent(String category, String tag, long value, long ext, boolean flush, JSONObject json) {
        SessionTracker.onEvent(contextRef.get(), "umeng", category, tag, value, ext, flush, json);
    }
}
