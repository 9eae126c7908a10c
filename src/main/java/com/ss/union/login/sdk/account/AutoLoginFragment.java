/*
 * Shows a saved account, then signs it in automatically 1500 ms after the host activity is
 * created. The user can tap to switch or bind the account first. onCreate reads the stored openId,
 * mobile and visitor flag from SpipeData, and onCreateView builds the page from them.
 * onActivityCreated wires the button and posts autoLoginRunnable. That runnable asks the presenter
 * to log in, and the presenter answers through the handler into handleMsg. On success, handleMsg
 * finishes MobileActivity with the login ids. On failure, it shows a toast and moves to
 * SmsLoginFragment.
 */
package com.ss.union.login.sdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.FragmentBuilder;
import com.ss.union.login.sdk.app.LoginController;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.bind.BindPhoneFragment;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.ToastUtil;
import com.ss.union.sdk.article.base.download.AppUtil;

public class AutoLoginFragment extends BaseLoginFragment {
    public static final String TAG = "e";
    /**
     * Set in onCreate, which runs before onCreateView, so the button label and the tips visibility
     * below see it already filled in; handleMsg reads the flag again into a local of the same
     * name.
     */
    boolean isVisitor;
    private TextView changeAccountButton;
    private TextView bindTipsText;

    /**
     * Both values are captured in onCreate and forwarded to the next fragment when the button is
     * clicked.
     */
    private String openId;
    private String mobile;

    /**
     * Filled from the auto-login result just before its openId is saved and the activity finishes.
     */
    UserInfo loginUserInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceLookup.getInstance().getId("layout", "fragment_auto_login"), container, false);
        changeAccountButton = view.findViewById(ResourceLookup.getInstance().getId("id", "auto_change_user_tv"));
        // Visitors get a bind label and see the bind tips; account users get a switch label and
        // the tips are hidden.
        changeAccountButton.setText(isVisitor ? "绑定账号" : "切换账号");

        bindTipsText = view.findViewById(ResourceLookup.getInstance().getId("id", "auto_bind_tips_tv"));
        bindTipsText.setVisibility(isVisitor ? View.VISIBLE : View.GONE);
        String mobileStr;
        TextView autoLoginMobileText = view.findViewById(ResourceLookup.getInstance().getId("id", "auto_user_tv"));
        // This branch calls SpipeData again rather than using the isVisitor field; a visitor's
        // mobile goes into the format string without masking.
        if (SpipeData.instance().isVisitorLogin()) {
            mobileStr = getActivity().getString(ResourceLookup.getInstance().getId("string", "sdk_login_visitor_auto"));
            mobileStr = String.format(mobileStr, mobile);
        } else {
            // The masked value is written back into the field, so a later click forwards the
            // masked number to UserSwitchFragment.
            mobile = maskPhone(mobile);
            mobileStr = getActivity().getString(ResourceLookup.getInstance().getId("string", "sdk_login_mobile_auto"));
            mobileStr = String.format(mobileStr, mobile);
        }
        autoLoginMobileText.setText(mobileStr);

        changeAccountButton.setSelected(true);
        return view;
    }


    @Override
    public void handleMsg(Message msg) {
        // Results come back asynchronously through the handler and may arrive after the fragment
        // is detached, where getActivity() is null.
        if (getActivity() == null) {
            return;
        }
        boolean isVisitor = SpipeData.instance().isVisitorLogin();
        // A what of 10 takes the path that finishes login; any other value is treated as a
        // failure, and in both cases only an AutoLoginResult payload is acted on.
        if (msg.what == 10) {
            if (msg.obj instanceof LoginController.AutoLoginResult) {
                eventTracker.reportEventValue(getActivity(), "login_success", isVisitor ? "guest_auto_login_success" : "accunt_auto_login_success");
                UserInfo userInfo = ((LoginController.AutoLoginResult) msg.obj).userInfo;
                loginUserInfo = userInfo;
                // The openId is recorded as a user who has logged in before the activity result is
                // set.
                SpipeData.instance().saveHasLoginUser(getActivity().getApplicationContext(), loginUserInfo.openId);
                //登录成功
                Intent intent = new Intent();
                intent.putExtra("login_id", SpipeData.instance().getLoginId())
                        .putExtra("user_id", userInfo.userId)
                        .putExtra("user_type", userInfo.userType)
                        .putExtra("open_id", userInfo.openId);
                // The host is assumed to be MobileActivity; the caller receives login_id, user_id,
                // user_type and open_id with RESULT_OK.
                MobileActivity activity = (MobileActivity) getActivity();
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        } else {
            if (msg.obj instanceof LoginController.AutoLoginResult) {
                LoginController.AutoLoginResult result = (LoginController.AutoLoginResult) msg.obj;
                int errCode = result.errorCode;
                String errTips = result.errorMessage;
                // Error code 1 gets its own toast and clears the stored session through
                // invalidateSession.
                if (errCode == 1) {
                    ToastUtil.show(getActivity(), "用户登录已过期,请重新登录");
                    SpipeData.instance().invalidateSession();
                } else if (!TextUtils.isEmpty(errTips)) {
                    ToastUtil.show(getActivity(), "errorCode:" + errCode + " " + errTips);
                } else {
                    // Used when the server gave no message: the text is looked up by error code
                    // through AppUtil.
                    ToastUtil.show(getActivity(), "errorCode:" + errCode + " " + getResources().getString(AppUtil.getErrorStringId(errCode)));
                }
                eventTracker.reportEventCode(getActivity(), "login_fail", isVisitor ? "guest_auto_login_fail" : "accunt_auto_login_fail", errCode);
                // SmsLoginFragment reports this 1000 as the code of its window_show event, so that
                // page can tell it was reached from a failed auto-login.
                showFragment(FragmentBuilder.of(SmsLoginFragment.class).put("token_expired", 1000).build());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openId = SpipeData.instance().getOpenId();
        mobile = SpipeData.instance().getMobile();
        isVisitor = SpipeData.instance().isVisitorLogin();
        eventTracker.reportEventValue(getActivity(), isVisitor ? "guest_auto_login_window" : "account_auto_login_window", "window_show");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        changeAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the pending auto-login so it cannot fire after the user has chosen to
                // leave this page.
                handler.removeCallbacks(autoLoginRunnable);
                if (SpipeData.instance().isVisitorLogin())//游客
                {
                    eventTracker.reportEventValue(getActivity(), "guest_auto_login_window", "binding_tel_btn_click");
                    showFragment(FragmentBuilder.of(BindPhoneFragment.class)
                            .put("open_id", openId)
                            .put("mobile", mobile).build());
                } else {
                    eventTracker.reportEventValue(getActivity(), "account_auto_login_window", "change_login_btn_click");
                    showFragment(FragmentBuilder.of(UserSwitchFragment.class)
                            .put("open_id", openId)
                            .put("mobile", mobile).build());
                }
            }
        });
        // Delays the request by 1500 ms, giving the user time to tap the button before the login
        // starts.
        handler.postDelayed(autoLoginRunnable, 1500);//自动登录
    }

    @Override
    protected void onCaptchaResult(String captcha, int challengeAction) {

    }

    @Override
    protected void onThemeChanged() {

    }

    final Runnable autoLoginRunnable = new Runnable() {//自动登录
        @Override
        public void run() {
            // Uses the uid type and login id stored in SpipeData; the result is delivered to
            // handleMsg through the handler.
            presenter.autoLogin(handler, SpipeData.instance().getUidType(), SpipeData.instance().getLoginId());
        }
    };

    @Override
    protected MobileActivity.PageInfo createPageInfo() {
        return getPrimaryPageInfo();
    }

}
