/*
 * Holds the SDK's browser and UI settings and its init-callback queue. The settings methods return
 * fixed defaults that a subclass built by BaseSdk.createArticleSdk can override. Methods that need
 * a Context take it from the host's weak reference and give up, returning false or empty values or
 * doing nothing, when there is no host or the context is gone. addInitCallback queues callbacks
 * until notifyInitCompleted runs, and after that posts each new one straight to the main looper.
 */
package com.ss.union.sdk.article.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ss.union.network.PushSupport;
import com.ss.union.sdk.article.base.activity.BaseActivity;
import com.ss.union.sdk.article.base.browser.BrowserFragment;
import com.ss.union.sdk.article.base.browser.JsBridge;
import com.ss.union.sdk.article.base.download.AppUtil;
import com.ss.union.sdk.common.AppInfoProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Browser and UI settings of the SDK. getInstance never returns null: before BaseSdk installs its
 * instance, a placeholder without host stands in and queues init callbacks.
 */
public class ArticleSdk {

    /**
     * Callbacks run on the main looper, through postCallback.
     */
    public interface InitCallback {
        void onInitCompleted();
    }

    /**
     * Bytes of images downloaded by the browser since start.
     */
    public static final AtomicLong downloadedImageBytes = new AtomicLong();

    /**
     * volatile so the double-checked locking in getInstance sees a fully built object.
     */
    private static volatile ArticleSdk sInstance;
    // Shared by the placeholder and the installed instance, so install keeps the queue.
    private static final List<InitCallback> initCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Read and written only while holding the initCallbacks lock.
     */
    private static boolean initCompleted = false;

    protected final BaseSdk host;

    public ArticleSdk(BaseSdk host) {
        this.host = host;
    }

    public static ArticleSdk getInstance() {
        if (sInstance == null) {
            synchronized (ArticleSdk.class) {
                if (sInstance == null) {
                    // The placeholder has a null host; a reference taken now stays on it after
                    // install replaces sInstance.
                    sInstance = new ArticleSdk(null);
                }
            }
        }
        return sInstance;
    }

    static void install(ArticleSdk sdk) {
        // No lock: BaseSdk calls this in its constructor just before calling notifyInitCompleted
        // on the new instance.
        sInstance = sdk;
    }

    /**
     * Posts every queued callback to the main looper; from now on a new callback is posted at once.
     * Callbacks stay queued until they remove themselves.
     */
    void notifyInitCompleted() {
        synchronized (initCallbacks) {
            initCompleted = true;
            // The copy-on-write list iterates a snapshot; callbacks are posted rather than run, so
            // none runs inside the lock.
            for (InitCallback callback : initCallbacks) {
                postCallback(callback);
            }
        }
    }

    public void addInitCallback(InitCallback callback) {
        synchronized (initCallbacks) {
            if (initCompleted) {
                postCallback(callback);
            } else {
                initCallbacks.add(callback);
            }
        }
    }

    public void removeInitCallback(InitCallback callback) {
        // Not locked: the copy-on-write list allows removal while notifyInitCompleted iterates.
        initCallbacks.remove(callback);
    }

    private static void postCallback(final InitCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onInitCompleted();
            }
        });
    }

    public boolean isNightMode() {
        return false;
    }

    public AlertDialog.Builder createDialogBuilder(Context context) {
        // Builds with isNightMode() false unless a subclass overrides it.
        return AppUtil.createBuilder(context, isNightMode());
    }

    public BrowserFragment createBrowserFragment() {
        return new BrowserFragment();
    }

    public JsBridge createJsBridge(Context context) {
        return new JsBridge(this, context);
    }

    /**
     * Appends " sdkName/versionCode" to the WebView's user agent.
     */
    public void setupWebView(WebView webView) {
        if (host == null) {
            // The placeholder has no host, so the user agent is left unchanged.
            return;
        }
        WebSettings settings = webView.getSettings();
        // For sdkName "x" and versionCode 12, a user agent "UA" becomes "UA x/12".
        settings.setUserAgentString(settings.getUserAgentString() + " " + host.getSdkName() + "/" + host.getVersionCode());
    }

    /**
     * Opens tel:, sms: and mailto: urls, and intent: urls some app can resolve. Returns whether it
     * took the url.
     */
    public boolean handleUrl(String url) {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        try {
            Intent intent;
            // A null url throws here inside the try and so returns false.
            if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mailto:")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else if (url.startsWith("intent:")) {
                // A malformed intent: url throws URISyntaxException, caught below as false.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                if (!PushSupport.canResolveIntent(context, intent)) {
                    return false;
                }
            } else {
                return false;
            }
            // The context is the application context, so starting an activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            // Also catches a tel:, sms: or mailto: url that no app handles, since startActivity
            // then throws ActivityNotFoundException.
            return false;
        }
    }

    public boolean canDownloadDirectly(String url) {
        return false;
    }

    public String getDefaultReferer() {
        return null;
    }

    public int getBrowserBackAnimation() {
        return BaseActivity.BACK_ANIMATION_DEFAULT;
    }

    public boolean isCustomViewEnabled() {
        return true;
    }

    public boolean isHwAccelerationDisabled() {
        return false;
    }

    public boolean useBackButtonBackground() {
        return false;
    }

    public boolean useBackIcon() {
        return true;
    }

    public boolean isPlayTimeEnabled() {
        return false;
    }

    /**
     * Name and version of the host app, read from the PackageManager.
     */
    public AppInfoProvider getAppInfo() {
        // Values are read once per call and copied into final locals for the anonymous provider.
        final Context context = getContext();
        String appName = "";
        String versionName = "";
        int versionCode = 0;
        if (context != null) {
            try {
                PackageManager pm = context.getPackageManager();
                // If the package is unknown, nothing is assigned and the provider returns "", ""
                // and 0; versionName may itself be null.
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
                appName = String.valueOf(pm.getApplicationLabel(context.getApplicationInfo()));
                versionName = info.versionName;
                versionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        final String name = appName;
        final String version = versionName;
        final int code = versionCode;
        return new AppInfoProvider() {
            @Override
            public Context getContext() {
                return context;
            }

            @Override
            public String getAppName() {
                return name;
            }

            @Override
            public String getVersionName() {
                return version;
            }

            @Override
            public int getVersionCode() {
                return code;
            }
        };
    }

    private Context getContext() {
        // The reference is weak, so get can return null once the context is collected.
        return host != null ? host.contextRef.get() : null;
    }
}
