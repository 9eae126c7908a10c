/*
 * Shows a web page in an SDK browser screen that has an extra close button, and keeps the live
 * screen in a static field so other code can close it through finishSelf. init records the
 * instance and wires the close button, and onDestroy clears it again. onResume installs a
 * WebViewClient that shows the close button only while the page has back history. The same client
 * wipes the history once after a URL arrives through onNewIntent. Back presses walk the web
 * history first and close the screen only when there is nothing left to go back to.
 */
package com.ss.union.game.sdk.ssview;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ss.union.network.ResourceLookup;
import com.ss.union.network.StringUtils;
import com.ss.union.login.sdk.AccountManager;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.download.AppUtil;

public class GameBrowserActivity extends BrowserActivity implements View.OnClickListener {

    /**
     * Holds the live screen from init until onDestroy; while it is null, finishSelf does nothing.
     */
    private static GameBrowserActivity instance;
    private ImageView backFinish;
    private boolean needClearHistory = false;

    public static void finishSelf() {
        if (instance != null){
            instance.finish();
        }
    }

    protected void finishSelfActivity() {
        finishSelf();
        // Applied right after finishing, so the exit uses these slide animations instead of the
        // default transition.
        overridePendingTransition(ResourceLookup.getInstance().getId("anim", "slide_in_left"), ResourceLookup.getInstance().getId("anim", "slide_out_right"));
    }

    @Override
    protected String getActivityTitle() {
        // The account display name comes first, then the SpipeData user name; with neither, the
        // title is empty, otherwise the name is put into the game_browser_title format string.
        String userName = AccountManager.getInstance().getDisplayName();
        if (StringUtils.isEmpty(userName)){
            userName = SpipeData.instance().getUserName();
        }
        if (StringUtils.isEmpty(userName)) return "";
        return String.format(getResources().getString(ResourceLookup.getInstance().getId("string", "game_browser_title")), userName);
    }

    @Override
    protected int getLayout() {
        return ResourceLookup.getInstance().getId("layout", "game_browser_activity");
    }

    @Override
    protected void init() {
        super.init();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        instance = this;
        backFinish = findViewById(ResourceLookup.getInstance().getId("id", "back_finish"));
        backFinish.setOnClickListener(this);
    }

    @Override
    protected void onBackBtnClick() {
        WebView webView = getWebView();
        // Steps back through web history while possible, so the screen closes only from the first
        // page.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finishSelfActivity();
        }
    }

    @Override
    public void onClick(View v) {
        if (ResourceLookup.getInstance().getId("id", "back_finish") == v.getId()){
            finishSelfActivity();
        }
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && !StringUtils.isEmpty(intent.getDataString())){
            // The flag makes doUpdateVisitedHistory clear history once this URL is recorded, so
            // back then closes the screen instead of returning to the earlier page.
            needClearHistory = true;
            AppUtil.loadUrl(intent.getDataString(), getWebView());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fragment reference may already be cleared; then no custom client is installed.
        if (mBrowserFragmentRef.get() == null) return;

        final WebView webView = mBrowserFragmentRef.get().webView;

        if (webView == null) return;

        // A fresh client is set on every resume, replacing any earlier one.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (needClearHistory){
                    view.clearHistory();
                    needClearHistory = false;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Reads the captured webView, not the view argument: the close button is visible
                // only while there is history to go back to.
                backFinish.setVisibility(webView.canGoBack() ? View.VISIBLE : View.GONE);
            }
        });

    }
}
