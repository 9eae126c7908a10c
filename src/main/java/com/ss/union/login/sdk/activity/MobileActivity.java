/*
 * Hosts the login, bind, identity-verification and account-switch screens in one activity, picking
 * a single fragment from the flow_type intent extra. The static start methods go through
 * launchFlow with a request code and a flow constant. init then either shows that flow at once or,
 * when SessionTracker has no session id yet, registers for the SDK init callback and shows a
 * progress view until onInitCompleted shows it. Fragments are swapped into the fragment_container
 * view, and back presses go to HandlerUtils first, then to the fragment back stack, and finish
 * with RESULT_OK when the stack is empty.
 */
package com.ss.union.login.sdk.activity;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.ss.union.core.network.HandlerUtils;
import com.ss.union.core.network.PhoneUtils;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.StringUtils;
import com.ss.union.login.sdk.app.ActivityLauncher;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.account.MobileLoginFragment;
import com.ss.union.login.sdk.account.SmsLoginFragment;
import com.ss.union.login.sdk.account.SelectLoginFragment;
import com.ss.union.login.sdk.account.AutoLoginFragment;
import com.ss.union.login.sdk.account.BindTipsFragment;
import com.ss.union.login.sdk.account.UserSwitchFragment;
import com.ss.union.login.sdk.bind.BindPhoneFragment;
import com.ss.union.login.sdk.fragment.IdentityVerifyFragment;
import com.ss.union.sdk.article.base.ArticleSdk;
import com.ss.union.sdk.article.base.activity.BaseActivity;
import com.ss.union.sdk.common.stats.SessionTracker;

/**
 * Implements InitCallback so that init can hold back the first fragment until the SDK reports that
 * initialization is done.
 */
public class MobileActivity extends BaseActivity implements ArticleSdk.InitCallback {
    /**
     * These values travel as the flow_type extra and are matched in showFlowFragment; any other
     * value finishes the activity with RESULT_OK and shows nothing.
     */
    public final static int FLOW_CERTIFICATION = 8;
    public final static int FLOW_LOGIN = 2;
    public final static int FLOW_LOGIN_SMS_CODE = 9;
    public final static int FLOW_LOGIN_SELECT_CODE = 10;
    public final static int FLOW_LOGIN_AUTO_CODE = 11;
    public final static int FLOW_LOGIN_CHANGE_ACCOUNT = 12;
    public final static int FLOW_VISITOR_BIND_TIPS = 13;
    public final static int FLOW_BIND = 4;

    public static final String BUNDLE_MOBILE = "mobile";
    public static final String BUNDLE_UID = "user_id";
    public static final String BUNDLE_UID_TYPE = "user_type";
    public static final String BUNDLE_ACCESS_TOKEN = "access_token";
    public static final String BUNDLE_REAL_TOKEN = "login_id";
    public static final String BUNDLE_EXPIRES_IN = "expires_in";
    public static final String BUNDLE_OPEN_ID = "open_id";
    public static final String BUNDLE_TITLE = "bundle_title";
    public static final String BUNDLE_FLOW_TYPE = "flow_type";
    public static final String VISITOR_LOGIN_MOBILE = "游客账号";
    public static final String LOGIN_REQUEST_FROM = "from";
    public static final String BUNDLE_CAPTCHA_SCENARIO = "captcha_scenario";
    public static final String BUNDLE_CAPTCHA_DATA = "captcha_data";

    public static final String TOKEN_EXPIRED_TO_LOGIN = "token_expired";

    private View progressView;

    /**
     * showFlowFragment writes the detected phone number only into bindConfig, and only for the
     * login, visitor bind tips, change account and SMS flows; loginConfig and smsConfig are never
     * written in this class.
     */
    PageInfo loginConfig = new PageInfo();
    PageInfo bindConfig = new PageInfo();
    PageInfo smsConfig = new PageInfo();
    /**
     * Starts as FLOW_LOGIN and is replaced from the intent in init; onInitCompleted reads it
     * later, so it must be set before the init callback can fire.
     */
    private int flowType = FLOW_LOGIN;

    /**
     * Reads the device phone number, then maps the flow constant to a new fragment and shows it
     * with the default non-update showFragment.
     */
    private void showFlowFragment(int flowType) {
        BaseLoginFragment fragment = null;
        String mobile = "";
        // Any Throwable from looking up the phone number is swallowed, so the flow still opens
        // with mobile left as an empty string.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            mobile = telephonyManager == null ? "" : PhoneUtils.getPhoneNumber(telephonyManager);
        } catch (Throwable throwable) {
        }
        switch (flowType) {
            case FLOW_LOGIN:
                bindConfig.mobile = mobile;
                fragment = new MobileLoginFragment();
                break;
            case FLOW_CERTIFICATION:
                fragment = new IdentityVerifyFragment();
                break;
            case FLOW_BIND:
                fragment = new BindPhoneFragment();
                break;
            case FLOW_LOGIN_SELECT_CODE:
                fragment = new SelectLoginFragment();
                break;
            case FLOW_VISITOR_BIND_TIPS:
                bindConfig.mobile = mobile;
                fragment = new BindTipsFragment();
                break;
            case FLOW_LOGIN_AUTO_CODE:
                fragment = new AutoLoginFragment();
                break;
            case FLOW_LOGIN_CHANGE_ACCOUNT:
                bindConfig.mobile = mobile;
                // With no stored user ids there is nothing to switch between, so the
                // change-account flow falls back to the login selection screen.
                if (SpipeData.instance().getUserIDs().isEmpty()) {
                    fragment = new SelectLoginFragment();
                } else {
                    fragment = new UserSwitchFragment();
                }
                break;
            case FLOW_LOGIN_SMS_CODE:
                bindConfig.mobile = mobile;
                fragment = new SmsLoginFragment();
                break;
            // fragment stays null here, so the null check below skips showFragment after the
            // activity has been finished.
            default:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
        if (fragment != null) {
            showFragment(fragment);
        }
    }

    public static void startSelect(Activity activity, int reqCode) {
        launchFlow(activity, reqCode, FLOW_LOGIN_SELECT_CODE);
    }

    /**
     * The literal "flow_type" matches BUNDLE_FLOW_TYPE, which init reads back from the intent.
     */
    private static void launchFlow(Activity activity, int reqCode, int flow) {
        ActivityLauncher.Builder.with(activity).target(MobileActivity.class).
                extra("flow_type", flow).requestCode(reqCode).launch();
    }

    public static void startChangeAccount(Activity activity, int reqCode) {
        launchFlow(activity, reqCode, FLOW_LOGIN_CHANGE_ACCOUNT);
    }

    public static void startAutoCode(Activity activity, int reqCode) {
        launchFlow(activity, reqCode, FLOW_LOGIN_AUTO_CODE);
    }

    public static void startCertification(Activity activity, int reqCode) {
        launchFlow(activity, reqCode, FLOW_CERTIFICATION);
    }

    public void showFragment(Fragment fragment) {
        showFragment(fragment, false);
    }

    /**
     * When update is true and the back stack is not empty, the top entry is popped and the given
     * fragment is not shown. Otherwise the fragment replaces the container content.
     */
    public void showFragment(Fragment fragment, boolean update) {
        // This branch replaces without animations; the other branch sets enter, exit, pop-enter
        // and pop-exit slide animations in that order.
        if (getSupportFragmentManager().getFragments() == null) {
            getSupportFragmentManager().beginTransaction().replace(ResourceLookup.getInstance().getResId("id", "fragment_container"), fragment).commitAllowingStateLoss();
        } else {
            if (update && getSupportFragmentManager().getBackStackEntryCount() > 0) {
                popFragment();
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(
                        ResourceLookup.getInstance().getResId( "anim", "slide_in_right"),
                        ResourceLookup.getInstance().getResId( "anim", "slide_out_left"),
                        ResourceLookup.getInstance().getResId( "anim", "slide_in_left"),
                        ResourceLookup.getInstance().getResId( "anim", "slide_out_right"));
                transaction.replace(ResourceLookup.getInstance().getResId("id", "fragment_container"), fragment);
                // commitAllowingStateLoss avoids an IllegalStateException when this runs after the
                // activity state has been saved, as it can from the asynchronous onInitCompleted.
                transaction.commitAllowingStateLoss();
            }
        }
    }

    public void popFragment() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public int getLayout() {
        return ResourceLookup.getInstance().getResId("layout", "mobile_activity");
    }

    @Override
    public void init() {
        super.init();

        // Resizing the window for the soft keyboard keeps the phone and code inputs visible above
        // it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        progressView = findViewById(ResourceLookup.getInstance().getResId("id", "progress_view"));
        flowType = getIntent().getIntExtra(BUNDLE_FLOW_TYPE, FLOW_LOGIN);

        // without a session yet, wait for the SDK init callback before showing the flow
        if (StringUtils.isEmpty(SessionTracker.getSessionId())) {
            ArticleSdk.getInstance().addInitCallback(this);

            if (progressView != null)
                progressView.setVisibility(View.VISIBLE);
        } else {
            showFlowFragment(flowType);
        }
    }

    @Override
    public void onInitCompleted() {
        try {
            if (progressView != null)
                progressView.setVisibility(View.GONE);

            showFlowFragment(flowType);

            // Deregistering right after the flow is shown makes it appear only once for this
            // activity.
            ArticleSdk.getInstance().removeInitCallback(this);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // A screen left before init completes is taken off the init callbacks.
        ArticleSdk.getInstance().removeInitCallback(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // HandlerUtils gets the first chance at the back press; a true result ends handling here.
        if (HandlerUtils.handleBackPressed(this))
            return;

        // With no back stack entries left, the activity closes with RESULT_OK through
        // ActivityLauncher instead of the default back behaviour.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            setResult(Activity.RESULT_OK);
            ActivityLauncher.finish(this, true, true);
        } else
            super.onBackPressed();
    }

    /**
     * Mutable form state shared between the activity and its fragments. interval starts at -1 and
     * lastSendTime at 0; BindPhoneFragment fills both after a successful code send and builds its
     * countdown from them.
     */
    public static class PageInfo {
        public String mobile = "";
        public int interval = -1;
        public long lastSendTime = 0;
        boolean flag = false;
        public String label = "";
    }
}
