/*
 * Shows a URL from the launch intent in a BrowserFragment under a title bar whose right button
 * opens a menu to open the page in another app, copy the link or reload. init reads intent extras,
 * sets orientation, runs the base init, sets the title and then either finishes, when
 * AppUtil.isHttpUrl rejects the URL, or adds the fragment with a bundle of options. Back presses
 * first step back through WebView history and only then fall to onBackBtnClick, which finishes
 * with a slide transition or a root-view animation chosen by getBackAnimation. The fragment is
 * held weakly and checked for a valid view before each use.
 */
package com.ss.union.sdk.article.base.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import com.ss.union.network.ClipboardUtil;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.StringUtils;
import com.ss.union.network.ToastUtil;
import com.ss.union.sdk.article.base.ArticleSdk;
import com.ss.union.sdk.article.base.browser.BrowserFragment;
import com.ss.union.sdk.article.base.browser.SwipeBackHost;
import com.ss.union.sdk.article.base.download.AppUtil;
import com.ss.union.sdk.common.ui.view.menu.MenuDialogBase;

import java.lang.ref.WeakReference;

public class BrowserActivity extends BaseActivity implements SwipeBackHost {
    public static final String BUNDLE_ORIENTATION = "orientation";
    public static final String BUNDLE_TITLE = "title";
    /**
     * Weakly held, so getWebView, getCurrentFragment and refreshWebBrowser return null or do
     * nothing once the fragment is gone.
     */
    protected WeakReference<BrowserFragment> mBrowserFragmentRef;
    private boolean mUseAnim = false;
    private boolean mUseSwipe = false;
    protected String mTitle = "";
    private int mSwipeMode = 0;
    /**
     * Defaults to 1, which init maps to portrait, when the intent has no orientation extra.
     */
    private int mOrientation = 1;
    /**
     * Returns true for every item, also when there is no WebView or the id matches no known entry,
     * in which case nothing happens; the URL comes from getOriginalUrl.
     */
    private MenuDialogBase.OnMenuItemClickListener mMenuItemClickListener = new MenuDialogBase.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            WebView webView = BrowserActivity.this.getWebView();
            if (webView == null) {
                return true;
            }
            int id = item.getItemId();
            String url = webView.getOriginalUrl();
            if (id == ResourceLookup.getInstance().getIdentifier("id", "openwithbrowser")) {
                BrowserActivity.this.startWebBrowser(url);
                return true;
            } else if (id == ResourceLookup.getInstance().getIdentifier("id", "copylink")) {
                BrowserActivity.this.copyLink(url);
                return true;
            } else if (id != ResourceLookup.getInstance().getIdentifier("id", "refresh")) {
                return true;
            } else {
                BrowserActivity.this.refreshWebBrowser();
                return true;
            }
        }
    };

    @Override
    protected void init() {
        String url = null;
        String referer = null;
        boolean showTitleBar = false;
        boolean useWebTitle = false;
        boolean disableHardwareAc = false;
        Intent intent = getIntent();
        if (intent != null) {
            url = intent.getDataString();
            showTitleBar = intent.getBooleanExtra("show_toolbar", false);
            this.mUseAnim = intent.getBooleanExtra("use_anim", false);
            this.mUseSwipe = intent.getBooleanExtra("use_swipe", false);
            this.mSwipeMode = intent.getIntExtra("swipe_mode", 0);
            referer = intent.getStringExtra("referer");
            this.mOrientation = intent.getIntExtra(BUNDLE_ORIENTATION, 1);
            useWebTitle = intent.getBooleanExtra("bundle_user_webview_title", false);
            disableHardwareAc = intent.getBooleanExtra("bundle_no_hw_acceleration", false);
        }
        // 1 = portrait, 2 = landscape, anything else follows the sensor
        switch (this.mOrientation) {
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
        }
        // Must run before mTitleView and mRightBtn are used below, since it looks them up; they
        // are used without null checks, so the layout has to contain title and right_text views.
        super.init();
        // A null or empty title extra falls back to getActivityTitle.
        String title = intent != null ? intent.getStringExtra("title") : null;
        if (StringUtils.isEmpty(title)) {
            title = getActivityTitle();
        }
        this.mTitle = title;
        this.mTitleView.setText(title);
        this.mRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception while building or showing the menu is swallowed, leaving the
                // screen unchanged.
                try {
                    MenuDialogBase dialog = MenuDialogBase.create(BrowserActivity.this, BrowserActivity.this.mRightBtn);
                    dialog.inflateMenu(ResourceLookup.getInstance().getIdentifier("menu", "browser_more"));
                    dialog.setOnMenuItemClickListener(BrowserActivity.this.mMenuItemClickListener);
                    dialog.show();
                } catch (Exception e) {
                }
            }
        });
        // The title and menu are set up even when the URL is rejected and the activity finishes.
        if (!AppUtil.isHttpUrl(url)) {
            finish();
        } else {
            Bundle bundle = createBundle();
            bundle.putString("bundle_url", url);
            bundle.putBoolean("show_toolbar", showTitleBar);
            bundle.putBoolean("bundle_user_webview_title", useWebTitle);
            if (!StringUtils.isEmpty(referer)) {
                bundle.putString("referer", referer);
            }
            // The flag is only put when true, so the fragment sees it absent rather than false
            // otherwise.
            if (disableHardwareAc) {
                bundle.putBoolean("bundle_no_hw_acceleration", disableHardwareAc);
            }
            BrowserFragment fragment = getBrowserFragment();
            this.mBrowserFragmentRef = new WeakReference<>(fragment);
            fragment.setFinishOnDismiss(true);
            fragment.setArguments(bundle);
            FragmentTransaction ts = getSupportFragmentManager().beginTransaction();
            ts.add(ResourceLookup.getInstance().getIdentifier("id", "browser_fragment"), fragment);
            ts.commit();
        }
    }

    protected String getActivityTitle() {
        return getString(ResourceLookup.getInstance().getIdentifier("string", "ss_title_browser"));
    }

    public void setCustomUserAgent() {
    }

    @Override
    protected boolean useSwipe() {
        // Swipe is on if the use_swipe extra is set or swipe_mode is 1 or 2; with mode 0 and no
        // extra no swipe listener is attached.
        return this.mUseSwipe || this.mSwipeMode == 1 || this.mSwipeMode == 2;
    }

    @Override
    protected boolean useSwipeRight() {
        // Mode 1 makes a left swipe close the screen; modes 0 and 2 use a right swipe.
        return this.mSwipeMode != 1;
    }

    @Override
    public void disableSwipeBack() {
        // Turns off swiping on the overlay when one was found; without it nothing happens.
        if (this.mSwipeOverlay != null) {
            this.mSwipeOverlay.setSwipeEnabled(false);
        }
    }

    protected Bundle createBundle() {
        return new Bundle();
    }

    protected BrowserFragment getBrowserFragment() {
        return ArticleSdk.getInstance().createBrowserFragment();
    }

    protected BrowserFragment getCurrentFragment() {
        BrowserFragment fragment = this.mBrowserFragmentRef != null ? this.mBrowserFragmentRef.get() : null;
        if (fragment == null || !fragment.isViewValid()) {
            return null;
        }
        return fragment;
    }

    protected WebView getWebView() {
        BrowserFragment fragment = this.mBrowserFragmentRef != null ? this.mBrowserFragmentRef.get() : null;
        if (fragment == null || !fragment.isViewValid()) {
            return null;
        }
        return fragment.webView;
    }

    @Override
    public void onBackPressed() {
        WebView webView = getWebView();
        // The WebView's history is used before the activity closes: if it can go back, one page is
        // popped and the screen stays open.
        if (webView == null || !webView.canGoBack()) {
            onBackBtnClick();
        } else {
            webView.goBack();
        }
    }

    @Override
    protected void onBackBtnClick() {
        // With 0 the activity finishes at once and picks a transition: use_anim, use_swipe or mode
        // 2 slide out to the right, mode 1 slides out to the left, otherwise the system default;
        // any other value animates the root view first.
        if (this.mBackAnimation == 0) {
            finish();
            if (this.mUseAnim || this.mUseSwipe || this.mSwipeMode == 2) {
                overridePendingTransition(ResourceLookup.getInstance().getIdentifier("anim", "slide_in_left"), ResourceLookup.getInstance().getIdentifier("anim", "slide_out_right"));
            } else if (this.mSwipeMode == 1) {
                overridePendingTransition(ResourceLookup.getInstance().getIdentifier("anim", "slide_in_right"), ResourceLookup.getInstance().getIdentifier("anim", "slide_out_left"));
            }
        } else {
            finishAfterAnimation();
        }
    }

    @Override
    protected int getLayout() {
        return ResourceLookup.getInstance().getIdentifier("layout", "browser_activity");
    }

    /**
     * Opens the URL with an ACTION_VIEW intent; an empty URL does nothing and a failure to start
     * the activity is printed.
     */
    protected void startWebBrowser(String url) {
        if (!StringUtils.isEmpty(url)) {
            try {
                Intent intent = new Intent();
                intent.setData(Uri.parse(url));
                intent.setAction("android.intent.action.VIEW");
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void copyLink(String url) {
        if (!StringUtils.isEmpty(url)) {
            // Copied with an empty label; the success toast appears only when a non-empty URL was
            // copied.
            ClipboardUtil.copy(this, "", url);
            showToast(ResourceLookup.getInstance().getIdentifier("string", "toast_copylink_success"));
        }
    }

    protected void refreshWebBrowser() {
        BrowserFragment browserFragment = this.mBrowserFragmentRef != null ? this.mBrowserFragmentRef.get() : null;
        if (browserFragment != null && browserFragment.isViewValid()) {
            browserFragment.reloadOrStop();
        }
    }

    @Override
    protected int getBackAnimation() {
        return ArticleSdk.getInstance().getBrowserBackAnimation();
    }

    @Override
    protected int getThemeMode() {
        // In OVERLAY mode a night-mode change only shows or hides the overlay view instead of
        // restyling the title bar.
        return THEME_MODE_OVERLAY;
    }

    void showToast(int resId) {
        ToastUtil.showToast(this, resId);
    }
}
