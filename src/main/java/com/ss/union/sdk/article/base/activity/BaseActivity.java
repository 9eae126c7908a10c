/*
 * Builds a screen from a layout, finds optional title-bar, night-overlay and swipe views by
 * resource name, and restyles them for day or night. onCreate reads the back-animation setting,
 * runs onCreateHook before setContentView, stores the ArticleSdk instance and then calls init,
 * which wires the back button and the swipe listener. On each resume tryRefreshTheme compares the
 * SDK's night flag with mIsNightMode and calls onDayNightThemeChanged only when they differ.
 * Subclasses change behaviour by overriding the protected hooks such as getLayout, getThemeMode,
 * useSwipe, useSwipeRight, getBackAnimation and onBackBtnClick.
 */
package com.ss.union.sdk.article.base.activity;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ss.union.network.ResourceLookup;
import com.ss.union.network.ToastUtil;
import com.ss.union.sdk.article.base.ArticleSdk;
import com.ss.union.sdk.common.activity.AbsFragmentActivity;
import com.ss.union.sdk.common.ui.view.SwipeOverlayFrameLayout;

public class BaseActivity extends AbsFragmentActivity {
    /**
     * ACTIVITY and DEFAULT share the value 0, so mBackAnimation cannot tell them apart;
     * BrowserActivity treats 0 as "finish now" and any other value as "animate the root view
     * first".
     */
    public static final int BACK_ANIMATION_ACTIVITY = 0;
    public static final int BACK_ANIMATION_DEFAULT = 0;
    public static final int BACK_ANIMATION_VIEW = 1;
    /**
     * DAYNIGHT swaps backgrounds, colors and icons; NONE leaves views untouched; OVERLAY only
     * shows or hides mNightModeOverlay.
     */
    protected static final int THEME_MODE_DAYNIGHT = 0;
    protected static final int THEME_MODE_NONE = 1;
    protected static final int THEME_MODE_OVERLAY = 2;
    protected int mBackAnimation;
    protected TextView mBackBtn;
    protected View mNightModeOverlay;
    protected TextView mRightBtn;
    protected ProgressBar mRightProgress;
    protected View mRootView;
    protected ArticleSdk mSdkAppData;
    protected SwipeOverlayFrameLayout mSwipeOverlay;
    protected int mThemeMode;
    protected View mTitleBar;
    protected TextView mTitleView;
    /**
     * Set while the slide-out runs so repeated calls to finishAfterAnimation start only one
     * animation.
     */
    private boolean mFinishAnimating = false;
    /**
     * Starts false, so the first tryRefreshTheme restyles views only if the SDK reports night
     * mode.
     */
    protected boolean mIsNightMode = false;

    protected void init() {
        this.mThemeMode = getThemeMode();
        // Any value other than NONE or OVERLAY collapses to DAYNIGHT; a subclass returning 5 gets
        // the full restyling.
        if (this.mThemeMode != THEME_MODE_NONE && this.mThemeMode != THEME_MODE_OVERLAY) {
            this.mThemeMode = THEME_MODE_DAYNIGHT;
        }
        // Ids are resolved by name at runtime and findViewById returns null when the layout lacks
        // the view, so each field here may stay null and later code checks before use.
        this.mRootView = findViewById(ResourceLookup.getInstance().getIdentifier("id", "root_view"));
        this.mTitleBar = findViewById(ResourceLookup.getInstance().getIdentifier("id", "title_bar"));
        this.mNightModeOverlay = findViewById(ResourceLookup.getInstance().getIdentifier("id", "night_mode_overlay"));
        // The four title-bar children are searched only inside the title bar; without one they all
        // stay null.
        if (this.mTitleBar != null) {
            this.mBackBtn = this.mTitleBar.findViewById(ResourceLookup.getInstance().getIdentifier("id", "back"));
            this.mRightBtn = this.mTitleBar.findViewById(ResourceLookup.getInstance().getIdentifier("id", "right_text"));
            this.mTitleView = this.mTitleBar.findViewById(ResourceLookup.getInstance().getIdentifier("id", "title"));
            this.mRightProgress = this.mTitleBar.findViewById(ResourceLookup.getInstance().getIdentifier("id", "right_progress"));
        }
        if (this.mBackBtn != null) {
            this.mBackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.this.onBackBtnClick();
                }
            });
        }
        View swipeOverlay = findViewById(ResourceLookup.getInstance().getIdentifier("id", "swipe_overlay"));
        // A view with this id but of another type is ignored and mSwipeOverlay stays null.
        if (swipeOverlay != null && (swipeOverlay instanceof SwipeOverlayFrameLayout)) {
            this.mSwipeOverlay = (SwipeOverlayFrameLayout) swipeOverlay;
        }
        // The listener is attached only if swipe is on at init time; the checks inside can still
        // turn handling off later, but cannot turn it on if it was off here.
        if (useSwipe() && this.mSwipeOverlay != null) {
            this.mSwipeOverlay.setOnSwipeListener(new SwipeOverlayFrameLayout.OnSwipeListener() {
                @Override
                public boolean onSwipeRight() {
                    // Right swipe closes only when useSwipeRight is true and left swipe only when
                    // it is false, so exactly one direction backs out; returning false reports the
                    // swipe as not handled.
                    if (!BaseActivity.this.useSwipe() || !BaseActivity.this.useSwipeRight()) {
                        return false;
                    }
                    BaseActivity.this.onBackPressed();
                    return true;
                }

                @Override
                public boolean onSwipeLeft() {
                    if (!BaseActivity.this.useSwipe() || BaseActivity.this.useSwipeRight()) {
                        return false;
                    }
                    BaseActivity.this.onBackPressed();
                    return true;
                }
            });
        }
    }

    protected boolean useSwipe() {
        return true;
    }

    protected boolean useSwipeRight() {
        return true;
    }

    protected int getLayout() {
        return ResourceLookup.getInstance().getIdentifier("layout", "fragment_activity");
    }

    protected int getTitleBarLayout() {
        return ResourceLookup.getInstance().getIdentifier("layout", "title_bar");
    }

    protected int getDayBackgroundRes() {
        return ResourceLookup.getInstance().getIdentifier("color", "default_window_bg");
    }

    protected int getNightBackgroundRes() {
        return ResourceLookup.getInstance().getIdentifier("color", "default_window_bg_night");
    }

    protected int getThemeMode() {
        return THEME_MODE_DAYNIGHT;
    }

    /**
     * In DAYNIGHT mode every view is restyled from the resource pair matching mIsNightMode, e.g.
     * night picks bg_titlebar_night and btn_back_night; views that are null are skipped.
     */
    protected void onDayNightThemeChanged() {
        if (this.mThemeMode == THEME_MODE_NONE) {
            return;
        }
        if (this.mThemeMode == THEME_MODE_OVERLAY) {
            if (this.mNightModeOverlay == null) {
                return;
            }
            if (this.mIsNightMode) {
                this.mNightModeOverlay.setVisibility(View.VISIBLE);
            } else {
                this.mNightModeOverlay.setVisibility(View.GONE);
            }
        } else {
            Resources resources = getResources();
            int rootRes = this.mIsNightMode ? getNightBackgroundRes() : getDayBackgroundRes();
            int titleBarBgRes = ResourceLookup.getInstance().getIdentifier("drawable", this.mIsNightMode ? "bg_titlebar_night" : "bg_titlebar");
            int titleColorRes = ResourceLookup.getInstance().getIdentifier("color", this.mIsNightMode ? "title_text_color_night" : "title_text_color");
            int btnBgRes = ResourceLookup.getInstance().getIdentifier("drawable", this.mIsNightMode ? "btn_common_night" : "btn_common");
            int backIconRes = ResourceLookup.getInstance().getIdentifier("drawable", this.mIsNightMode ? "btn_back_night" : "btn_back");
            ColorStateList stateList = resources.getColorStateList(ResourceLookup.getInstance().getIdentifier("color", this.mIsNightMode ? "btn_common_text_night" : "btn_common_text"));
            if (this.mRootView != null) {
                this.mRootView.setBackgroundResource(rootRes);
            }
            if (this.mTitleView != null) {
                this.mTitleView.setTextColor(resources.getColor(titleColorRes));
            }
            if (this.mTitleBar != null) {
                this.mTitleBar.setBackgroundResource(titleBarBgRes);
            }
            if (this.mBackBtn != null) {
                // mSdkAppData is dereferenced here, so this must run after onCreate has assigned
                // it, as it does when called from tryRefreshTheme in onResume.
                if (this.mSdkAppData.useBackButtonBackground()) {
                    ToastUtil.setBackground(this.mBackBtn, btnBgRes);
                }
                this.mBackBtn.setTextColor(stateList);
                if (this.mSdkAppData.useBackIcon()) {
                    // Existing compound drawables are cleared before the left icon for the current
                    // mode is set.
                    this.mBackBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    this.mBackBtn.setCompoundDrawablesWithIntrinsicBounds(backIconRes, 0, 0, 0);
                }
            }
            if (this.mRightBtn != null) {
                ToastUtil.setBackground(this.mRightBtn, btnBgRes);
                this.mRightBtn.setTextColor(stateList);
            }
        }
    }

    protected int getBackAnimation() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the value is in place before any other creation work runs.
        this.mBackAnimation = getBackAnimation();
        super.onCreate(savedInstanceState);
        // The hook runs before setContentView because Android requires requestWindowFeature to be
        // called before content is added.
        onCreateHook();
        setContentView(getLayout());
        // Assigned before init and before any theme change, both of which may read it.
        this.mSdkAppData = ArticleSdk.getInstance();
        init();
    }

    protected void onCreateHook() {
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
    }

    @Override
    public void setTitle(CharSequence title) {
        if (this.mTitleView != null) {
            this.mTitleView.setText(title);
        }
    }

    public TextView getTitleView() {
        return this.mTitleView;
    }

    public TextView getRightBtn() {
        return this.mRightBtn;
    }

    public TextView getBackBtn() {
        return this.mBackBtn;
    }

    public void showTitleBar() {
        if (this.mTitleBar != null) {
            this.mTitleBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideTitleBar() {
        if (this.mTitleBar != null) {
            this.mTitleBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only switches the mode; views are restyled at the next night-flag change seen by
     * tryRefreshTheme.
     */
    public void setDayNightThemeModeUgly() {
        this.mThemeMode = THEME_MODE_DAYNIGHT;
    }

    @Override
    protected void onResume() {
        super.onResume();
        tryRefreshTheme();
    }

    /**
     * Restyles only on a change of the SDK's night flag, so resuming in the same mode does no view
     * work.
     */
    protected void tryRefreshTheme() {
        boolean isNightMode = this.mSdkAppData.isNightMode();
        if (this.mIsNightMode != isNightMode) {
            this.mIsNightMode = isNightMode;
            onDayNightThemeChanged();
        }
    }

    protected void onBackBtnClick() {
        onBackPressed();
    }

    /**
     * Slides the root view out with slide_out_right and finishes when it ends; calls while already
     * finishing or animating do nothing, and with no root view or a failure loading the animation
     * the activity finishes at once.
     */
    protected void finishAfterAnimation() {
        if (isFinishing()) {
            return;
        }
        if (this.mRootView != null) {
            if (this.mFinishAnimating) {
                return;
            }
            this.mFinishAnimating = true;
            try {
                Animation anim = AnimationUtils.loadAnimation(this, ResourceLookup.getInstance().getIdentifier("anim", "slide_out_right"));
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        BaseActivity.this.mFinishAnimating = false;
                        BaseActivity.this.finish();
                        // The slide has already played, so the system exit transition is turned
                        // off.
                        BaseActivity.this.overridePendingTransition(0, 0);
                    }
                });
                this.mRootView.startAnimation(anim);
                // Returning here skips the immediate finish below; it is reached only when the
                // animation failed or there is no root view.
                return;
            } catch (Throwable th) {
            }
        }
        finish();
    }
}
