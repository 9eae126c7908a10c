/*
 * Hosts a web page inside a fragment and routes what the page does. onCreateView finds the
 * progress bar, web view and fullscreen video frame. onActivityCreated then sets up the JS bridge,
 * cookies, download handling and both client callbacks, and finally loads the URL taken from the
 * fragment arguments. BrowserWebViewClient decides which navigations stay in the page, go to the
 * bridge or open in another activity, while ChromeClient drives the progress bar, fullscreen
 * video, geolocation prompts and title. Lifecycle callbacks pause and resume the web view, the
 * bridge and the image viewer, and a delayed message blocks network loads once the fragment has
 * stayed paused for two minutes.
 */
package com.ss.union.sdk.article.base.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.ss.union.core.base.AbsFragment;
import com.ss.union.network.CancelChecker;
import com.ss.union.network.Logger;
import com.ss.union.network.MessageHandler;
import com.ss.union.network.PushSupport;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.StringUtils;
import com.ss.union.core.network.WebViewUtil;
import com.ss.union.sdk.article.base.ArticleSdk;
import com.ss.union.sdk.article.base.BrowserContext;
import com.ss.union.sdk.article.base.activity.BaseActivity;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.download.AppUtil;
import com.ss.union.sdk.article.base.util.ActivityLauncher;
import com.ss.union.sdk.article.base.util.ImageExtractor;
import com.ss.union.sdk.article.base.webkit.support.BaseChromeClient;
import com.ss.union.sdk.article.base.webkit.support.WebViewSettingsBuilder;
import com.ss.union.sdk.common.stats.SessionTracker;
import com.ss.union.sdk.common.ui.view.FullscreenVideoFrame;

import java.util.List;

public class BrowserFragment extends AbsFragment implements MessageHandler.MessageCallback, BrowserListener {
    /**
     * Created together with the image dialog in showImages and cancelled in onDestroy, so pending
     * image loads end with the fragment.
     */
    CancelChecker cancelChecker;
    /**
     * Kept so onActivityResult and the video frame's exit listener reach the same client that is
     * set on the web view.
     */
    ChromeClient chromeClient;
    Context context;
    /**
     * Non-null while a page-supplied fullscreen view is shown; onShowCustomView refuses a second
     * one while this is set.
     */
    View customView;
    WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Loader paired with browserDialog; paused in onStop, resumed in onResume and stopped and
     * dropped in onDestroy.
     */
    ImageLoader dialogController;
    private ArticleSdk settingsManager;
    FullImageDialog browserDialog;
    private Resources resources;
    FullscreenVideoFrame videoContainer;
    /**
     * Set from the bundle_user_webview_title argument; when true, onReceivedTitle copies the page
     * title to the activity.
     */
    boolean showWebTitle = false;
    /**
     * Read from the SDK settings in onActivityCreated; when false, onShowCustomView ignores every
     * fullscreen request.
     */
    private boolean allowCustomView = true;
    /**
     * Set from bundle_use_day_night; only when true can applyBackground pick the night colour.
     */
    protected boolean useDayNight = false;
    protected boolean nightMode = false;
    /**
     * When true, closing the download dialog, or failing to build it, finishes the host activity
     * unless historyUpdated is already set.
     */
    private boolean finishOnDismiss = false;
    /**
     * Turns true at the first doUpdateVisitedHistory and is never reset; while it is false a
     * closed download dialog may finish the activity.
     */
    boolean historyUpdated = false;
    /**
     * True from a progress update until hideProgress runs; reloadOrStop uses it to choose between
     * stop and reload.
     */
    public boolean progressing = false;
    final long timeoutMs = 3000;
    protected String url;
    public WebView webView;
    ProgressBar progressBar;
    Handler handler;
    /**
     * A single shared runnable, so removeCallbacks can cancel a pending hide when new progress
     * arrives.
     */
    Runnable hideProgressRunnable;
    protected JsBridge jsBridge;

    /**
     * Finishes the host activity when the download dialog closes, under the same three conditions
     * showDownloadDialog checks when no dialog is built.
     */
    class DismissFinishListener implements DialogInterface.OnDismissListener {
        private final Activity activity;

        DismissFinishListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (BrowserFragment.this.finishOnDismiss && !BrowserFragment.this.historyUpdated && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Lets the video frame's own exit action run the same teardown as a page-initiated exit,
     * through ChromeClient.onHideCustomView.
     */
    class HideCustomViewListener implements FullscreenVideoFrame.FullscreenListener {
        HideCustomViewListener() {
        }

        @Override
        public void onExitFullscreen() {
            if (chromeClient != null) {
                chromeClient.onHideCustomView();
            }
        }
    }

    /**
     * Sets the day colour first and overrides it only when day/night switching is on and the SDK
     * reports night mode, so with switching off the day colour stays even at night. Runs on every
     * resume, so a mode change made while paused is picked up.
     */
    protected void applyBackground() {
        this.webView.setBackgroundColor(this.resources.getColor(ResourceLookup.getInstance().getId("color", "browser_fragment_bg")));
        this.nightMode = this.settingsManager.isNightMode();
        if (this.useDayNight) {
            if (this.nightMode) {
                this.webView.setBackgroundColor(this.resources.getColor(ResourceLookup.getInstance().getId("color", "browser_fragment_bg_night")));
            } else {
                this.webView.setBackgroundColor(this.resources.getColor(ResourceLookup.getInstance().getId("color", "browser_fragment_bg")));
            }
        }
    }

    /**
     * Subclass hook, called after cookies are accepted and before the first load, so cookies set
     * here go with the initial request.
     */
    protected void configureCookies(CookieManager cookieManager) {
    }

    /**
     * Subclass hook for bridge-scheme URLs the JS bridge does not allow; shouldOverrideUrlLoading
     * consumes the navigation whether or not this does anything.
     */
    protected void handleUri(Uri uri, WebView webView) {
    }

    /**
     * Runs for every download the page starts. Nothing is shown when the app with the hard-coded
     * package name is installed; otherwise a confirm dialog is built. Any exception is swallowed,
     * so a failing prompt leaves the page open.
     */
    private void showDownloadDialog(String downloadUrl, String userAgent, String contentDisposition,
                                    String mimetype, long contentLength) {
        if (PushSupport.isAppInstalled(getActivity(), "com.ss.android.article.news")) {
            return;
        }
        AlertDialog dialog;
        try {
            Activity activity = getActivity();
            if (activity != null) {
                dialog = AppUtil.showDownloadConfirm(activity, this.settingsManager, downloadUrl, userAgent, contentDisposition, mimetype,
                        contentLength);
                if (dialog == null) {
                    // No dialog was built, so the finish rule is applied at once: finish only when
                    // asked to, no history entry has been recorded yet, and the activity is not
                    // already finishing.
                    if (this.finishOnDismiss && !this.historyUpdated && !activity.isFinishing()) {
                        activity.finish();
                        return;
                    }
                    return;
                }
                dialog.setOnDismissListener(new DismissFinishListener(activity));
                return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Failures to open the target are only logged, so shouldOverrideUrlLoading still returns true
     * and the web view does not load the URL.
     */
    protected void openExternalUrl(String url) {
        try {
            AppUtil.tryOpenActivity(getActivity(), url, null, BrowserActivity.class);
        } catch (Exception e) {
            Logger.w("TAG", "action view " + url + " exception: " + e);
        }
    }

    static void reportHistory(WebView webView, String from) {
        AppUtil.logBackForwardList(webView, "BrowserFragment", from);
    }

    /**
     * Marks loading even when there is no progress bar, so reloadOrStop still knows a load is
     * running. Cancelling the pending hide keeps the bar up when a new load starts within 500 ms
     * of the last one reaching 100.
     */
    public void updateProgress(int progress) {
        this.progressing = true;
        if (this.progressBar == null) {
            return;
        }
        this.progressBar.setProgress(progress);
        this.handler.removeCallbacks(this.hideProgressRunnable);
        if (this.progressBar.getVisibility() != View.VISIBLE) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        this.progressing = false;
        if (this.progressBar != null) {
            if (this.progressBar.getVisibility() == View.VISIBLE) {
                this.progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Replaces any pending hide with one due 500 ms from now, so a burst of calls hides the bar
     * once, 500 ms after the last call.
     */
    public void scheduleHideProgress() {
        this.handler.removeCallbacks(this.hideProgressRunnable);
        this.handler.postDelayed(this.hideProgressRunnable, 500);
    }

    public void onPageLoadStarted() {
    }

    public void onPageLoadFinished() {
    }

    @Override
    public void handleMsg(Message msg) {
        switch (msg.what) {
            // Posted by onPause with a 120000 ms (two-minute) delay and removed in onResume, so it
            // only arrives if the fragment stays paused that long; isActive is checked again in
            // case that has changed.
            case 10011:
                // Stop network loads once the page has stayed in the background for a while
                if (!isActive() && this.webView != null) {
                    this.webView.getSettings().setBlockNetworkLoads(true);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public int getLayoutId() {
        return ResourceLookup.getInstance().getId("layout", "browser_fragment");
    }

    /**
     * Acts as a single toggle: stop while a load is in progress, reload otherwise; webView must
     * already have been set by onCreateView.
     */
    public void reloadOrStop() {
        if (this.progressing) {
            this.webView.stopLoading();
        } else {
            this.webView.reload();
        }
    }

    /**
     * Needs webView, progressBar and videoContainer from onCreateView. Settings and clients are
     * applied first and the URL is loaded last, so the first request already uses the cookie,
     * user-agent and client setup.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.handler = new MessageHandler(this);
        this.hideProgressRunnable = new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        };
        this.context = getActivity();
        this.settingsManager = ArticleSdk.getInstance();
        this.resources = this.context.getResources();
        this.allowCustomView = this.settingsManager.isCustomViewEnabled();
        // A subclass may already have set jsBridge; only a missing bridge is created here and tied
        // to this fragment and the web view.
        if (this.jsBridge == null) {
            this.jsBridge = this.settingsManager.createJsBridge(this.context);
            this.jsBridge.setImageViewer(this);
            this.jsBridge.setWebView(this.webView);
        }
        boolean disableHwAcc = false;
        Bundle args = getArguments();
        String referer = null;
        String url = "";
        // Without arguments the fragment loads an empty URL with every flag false and no referer.
        if (args != null) {
            disableHwAcc = args.getBoolean("bundle_no_hw_acceleration", false);
            url = args.getString("bundle_url");
            if (url == null) {
                url = "";
            }
            this.useDayNight = args.getBoolean("bundle_use_day_night", false);
            referer = args.getString("referer");
            this.showWebTitle = args.getBoolean("bundle_user_webview_title", false);
        }
        // Hardware acceleration is off if either the argument or the SDK setting asks for it; the
        // setting is only consulted when the argument did not already disable it.
        if (!disableHwAcc) {
            disableHwAcc = this.settingsManager.isHwAccelerationDisabled();
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        configureCookies(cookieManager);
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimetype,
                                        long contentLength) {
                BrowserFragment.this.showDownloadDialog(downloadUrl, userAgent, contentDisposition, mimetype, contentLength);
            }
        });
        WebViewSettingsBuilder.with(getActivity()).enableHardwareAcceleration(!disableHwAcc).apply(this.webView);
        this.settingsManager.setupWebView(this.webView);
        this.webView.setWebViewClient(new BrowserWebViewClient());
        this.chromeClient = new ChromeClient();
        this.webView.setWebChromeClient(this.chromeClient);
        WebSettings webSettings = this.webView.getSettings();
        // Mixed content mode only exists from API 21; there, an https page is not allowed to load
        // http subresources.
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // The bridge object is exposed to page scripts only on API 17 and up, where the platform
        // reaches only methods marked with the JavascriptInterface annotation.
        if (JsBridge.isApi17OrHigher()) {
            this.webView.addJavascriptInterface(this.jsBridge, "TTAndroidObject");
        }
        // Read after setupWebView, so the session tracker records the agent as the SDK left it; an
        // empty agent is not recorded.
        String customUA = webView.getSettings().getUserAgentString();
        if (!StringUtils.isEmpty(customUA)) {
            SessionTracker.setUserAgent(customUA);
        }
        if (getActivity() instanceof BrowserActivity) {
            ((BrowserActivity) getActivity()).setCustomUserAgent();
        }
        this.url = url;
        AppUtil.loadUrl(url, this.webView, referer, true);
    }

    /**
     * Forwards every result to the chrome client once it exists; before onActivityCreated only the
     * base class sees the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.chromeClient != null) {
            this.chromeClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The layout must contain all three views, because the video frame gets its exit listener
     * straight away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        this.progressBar = rootView.findViewById(ResourceLookup.getInstance().getId("id", "ss_htmlprogessbar"));
        this.webView = rootView.findViewById(ResourceLookup.getInstance().getId("id", "ss_webview"));
        this.videoContainer = rootView.findViewById(ResourceLookup.getInstance().getId("id", "customview_layout"));
        this.videoContainer.setListener(new HideCustomViewListener());
        return rootView;
    }

    /**
     * Stops the image loader and cancels its checker, clearing both so a later showImages starts
     * fresh; the bridge is destroyed but its reference is kept.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.dialogController != null) {
            this.dialogController.stop();
            this.dialogController = null;
        }
        if (this.cancelChecker != null) {
            this.cancelChecker.cancel();
            this.cancelChecker = null;
        }
        // Dropping the dialog makes a later showImages build a new dialog, loader and
        // CancelChecker.
        this.browserDialog = null;
        if (this.jsBridge != null) {
            this.jsBridge.onDestroy();
        }
    }

    /**
     * Pauses the web view, then queues the delayed network block unless the activity is finishing
     * or no handler exists yet.
     */
    @Override
    public void onPause() {
        super.onPause();
        Activity activity = getActivity();
        WebViewUtil.pauseWebView(this.webView);
        WebViewLifecycle.onActivityPause(getActivity(), this.webView);
        if (!(this.handler == null || activity == null || activity.isFinishing())) {
            this.handler.sendEmptyMessageDelayed(10011, 120000);
        }
        if (this.jsBridge != null) {
            this.jsBridge.onPause();
        }
    }

    /**
     * Lifts any network block and removes the pending block message before the rest of the resume
     * work, so a page that stayed paused over two minutes can load again.
     */
    @Override
    public void onResume() {
        if (this.webView != null) {
            this.webView.getSettings().setBlockNetworkLoads(false);
            if (this.handler != null) {
                this.handler.removeMessages(10011);
            }
        }
        super.onResume();
        WebViewUtil.resumeWebView(this.webView);
        if (this.dialogController != null) {
            this.dialogController.resume();
        }
        applyBackground();
        if (this.jsBridge != null) {
            this.jsBridge.onResume();
        }
    }

    /**
     * The image loader paused here is resumed in onResume.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.dialogController != null) {
            this.dialogController.pause();
        }
    }

    /**
     * Subclass hook for URLs that AppUtil.isHttpUrl accepts; returning false lets the web view
     * load them itself.
     */
    protected boolean shouldOverrideUrl(WebView webView, String url) {
        return false;
    }

    /**
     * Ignores a null or empty list, a call while the view is gone, and a call while the dialog is
     * already showing. The dialog, its loader and a fresh CancelChecker are built once and reused
     * until onDestroy drops them; each later call only swaps the items and the start index.
     */
    @Override
    public void showImages(List<ImageExtractor> selectList, int selectIndex) {
        if (selectList != null) {
            if (!selectList.isEmpty()) {
                if (isViewValid()) {
                    if (this.browserDialog == null || !this.browserDialog.isShowing()) {
                        if (this.browserDialog == null) {
                            this.cancelChecker = new CancelChecker();
                            BrowserContext browserContext = new BrowserContext(this.context);
                            this.browserDialog = new FullImageDialog(this.context, browserContext, true);
                            this.dialogController = new ImageLoader(this.context, this.cancelChecker, browserContext, this.browserDialog, this.browserDialog);
                            this.browserDialog.setImageLoader(this.dialogController);
                        }
                        this.browserDialog.setItems(selectList, selectIndex);
                        this.browserDialog.show();
                        this.browserDialog.onDismissed();
                    }
                }
            }
        }
    }

    public void setFinishOnDismiss(boolean set) {
        this.finishOnDismiss = set;
    }


    /**
     * Routes navigations from the page and reports load events back to the fragment.
     */
    class BrowserWebViewClient extends WebViewClient {
        private BrowserWebViewClient() {
        }

        /**
         * Cancelling the handler stops the load rather than continuing past the certificate error.
         */
        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
            // Pages with certificate errors are not loaded
            handler.cancel();
        }

        /**
         * Routes by scheme, and returning true means the web view does not load the URL. Web URLs
         * go to the shouldOverrideUrl hook; empty and about schemes load normally; the bridge
         * scheme is always consumed; any other scheme is offered to the SDK and then opened
         * outside the page. For example, if handleUrl returns false for a mailto URL, that URL
         * goes unchanged to openExternalUrl and true is returned.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            if (Logger.isDebug()) {
                Logger.d("BrowserFragment", "shouldOverrideUrlLoading " + url);
            }
            // Checked before parsing, so URLs that AppUtil counts as web addresses never reach the
            // scheme branches; the later http/https branch only sees URLs this check rejected.
            if (AppUtil.isHttpUrl(url)) {
                return BrowserFragment.this.shouldOverrideUrl(webView, url);
            }
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme().toLowerCase();
                if (TextUtils.isEmpty(scheme)) {
                    return false;
                }
                if ("about".equals(scheme)) {
                    return false;
                }
                // Bridge exceptions are logged but still return true, so the web view never tries
                // to load a bridge URL itself.
                if ("bytedance".equals(scheme)) {
                    if (BrowserFragment.this.jsBridge != null && BrowserFragment.this.jsBridge.isAllowedUri(uri)) {
                        try {
                            BrowserFragment.this.jsBridge.handleUri(uri);
                            return true;
                        } catch (Exception e) {
                            Logger.w("BrowserFragment", "TTAndroidObj handleUri exception: " + e);
                            return true;
                        }
                    }
                    BrowserFragment.this.handleUri(uri, webView);
                    return true;
                } else if ("http".equals(scheme) || "https".equals(scheme)) {
                    return false;
                } else {
                    // The SDK gets the first chance at any other scheme; the two local schemes are
                    // rewritten by convertLocalUrl only when it declines.
                    if (BrowserFragment.this.settingsManager.handleUrl(url)) {
                        return true;
                    }
                    if ("sslocal".equals(scheme) || "localsdk".equals(scheme)) {
                        url = ActivityLauncher.convertLocalUrl(url);
                    }
                    BrowserFragment.this.openExternalUrl(url);
                    return true;
                }
            } catch (Exception e2) {
                // Parsing or routing failures fall back to letting the web view load the URL.
                Logger.w("BrowserFragment", "view url " + url + " exception: " + e2);
                return false;
            }
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            if (Logger.isDebug()) {
                Logger.v("BrowserFragment", "onPageStarted " + url);
            }
            BrowserFragment.this.onPageLoadStarted();
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            if (Logger.isDebug()) {
                Logger.v("BrowserFragment", "onPageFinished " + url);
            }
            BrowserFragment.this.onPageLoadFinished();
            super.onPageFinished(webView, url);
        }

        /**
         * Fires for every history entry, reloads included; setting historyUpdated here stops a
         * later download dialog from finishing the activity.
         */
        @Override
        public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
            if (Logger.isDebug()) {
                Logger.v("BrowserFragment", "doUpdateVisitedHistory " + webView.getUrl() + " " + url + " " + isReload);
            }
            super.doUpdateVisitedHistory(webView, url, isReload);
            BrowserFragment.this.historyUpdated = true;
            BrowserFragment.this.reportHistory(webView, "updateHistory");
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            Logger.e("BrowserFragment", "errorCode: " + errorCode + " description: " + description + "failingUrl: " + failingUrl);
            // An error ends the progress display the same way a finished load does, after the 500
            // ms delay.
            BrowserFragment.this.scheduleHideProgress();
        }

        @Override
        public void onLoadResource(WebView webView, String url) {
            if (Logger.isDebug()) {
                Logger.d("BrowserFragment", "onLoadResource " + url);
            }
            // Every resource URL is shown to the bridge, and its exceptions are swallowed so one
            // bad URL does not interrupt the load.
            if (BrowserFragment.this.jsBridge != null) {
                try {
                    BrowserFragment.this.jsBridge.handleBridgeUrl(url);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Handles progress, fullscreen video, geolocation prompts, console messages and titles for the
     * web view.
     */
    class ChromeClient extends BaseChromeClient {
        private ChromeClient() {
            super(BrowserFragment.this);
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {
            // Every update shows the bar; reaching 100 schedules the hide, and another update
            // within 500 ms cancels it again.
            BrowserFragment.this.updateProgress(newProgress);
            if (newProgress >= 100) {
                BrowserFragment.this.scheduleHideProgress();
            }
        }

        /**
         * Only one custom view at a time: a second request is answered by hiding it at once. The
         * title bar is hidden only when the host is a BaseActivity, and when custom views are
         * disabled the callback is not used at all.
         */
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            if (BrowserFragment.this.allowCustomView) {
                if (BrowserFragment.this.customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                if (!(BrowserFragment.this.getActivity() == null || !(BrowserFragment.this.getActivity() instanceof BaseActivity))) {
                    ((BaseActivity) BrowserFragment.this.getActivity()).hideTitleBar();
                }
                BrowserFragment.this.customViewCallback = callback;
                BrowserFragment.this.videoContainer.addView(view);
                BrowserFragment.this.customView = view;
                BrowserFragment.this.videoContainer.setVisibility(View.VISIBLE);
                BrowserFragment.this.videoContainer.requestFocus();
            }
        }

        /**
         * Undoes onShowCustomView: title bar back, frame hidden, view removed, and finally the
         * page is told through the stored callback. With no custom view shown, it only clears the
         * callback.
         */
        @Override
        public void onHideCustomView() {
            if (BrowserFragment.this.customView == null) {
                BrowserFragment.this.customViewCallback = null;
                return;
            }
            if (!(BrowserFragment.this.getActivity() == null || !(BrowserFragment.this.getActivity() instanceof BaseActivity))) {
                ((BaseActivity) BrowserFragment.this.getActivity()).showTitleBar();
            }
            BrowserFragment.this.videoContainer.setVisibility(View.GONE);
            BrowserFragment.this.videoContainer.removeView(BrowserFragment.this.customView);
            BrowserFragment.this.customView = null;
            BrowserFragment.this.customViewCallback.onCustomViewHidden();
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Without a bridge, the prompt is left unanswered.
            if (BrowserFragment.this.jsBridge != null) {
                BrowserFragment.this.jsBridge.showGeoPermissionDialog(origin, callback);
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            if (BrowserFragment.this.jsBridge != null) {
                BrowserFragment.this.jsBridge.dismissGeoDialog();
            }
        }

        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
            if (Logger.isDebug()) {
                Logger.d("BrowserFragment", message + " -- line " + lineNumber);
            }
            // Console messages also serve as a channel to the bridge: each one is passed to
            // handleFallbackUrl, and its exceptions are ignored.
            try {
                JsBridge js = BrowserFragment.this.jsBridge;
                if (js != null) {
                    js.handleFallbackUrl(message);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
            // Empty titles are skipped, so the activity keeps its previous title.
            if (BrowserFragment.this.showWebTitle && BrowserFragment.this.getActivity() != null && !StringUtils.isEmpty(title)) {
                BrowserFragment.this.getActivity().setTitle(title);
            }
        }
    }
}
