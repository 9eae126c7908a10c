/*
 * Offers two entry points, a guest login and a phone login. The guest login is a chain of three
 * presenter calls, and each result arrives in handleMsg through the handler. First
 * checkDeviceBound runs; a device that is already bound stops here with a toast. Otherwise
 * requestGuestAccount runs and its userInfo is kept in guestUserInfo. Then loginWithToken runs,
 * and its ids complete that userInfo. SpipeData is refreshed and the flow moves on to
 * BindTipsFragment. A failed guest-account or token step falls back to SmsLoginFragment.
 */
package com.ss.union.login.sdk.account;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.FragmentBuilder;
import com.ss.union.login.sdk.app.LoginController;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.ToastUtil;
import com.ss.union.sdk.common.stats.SessionTracker;

public class SelectLoginFragment extends BaseLoginFragment {

    private LinearLayout visitorLoginLayout;
    private LinearLayout mobileLoginLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceLookup.getInstance().getId("layout", "mobile_login_select_fragment"), container, false);
        visitorLoginLayout = view.findViewById(ResourceLookup.getInstance().getId("id", "visitor_login_rl"));
        mobileLoginLayout = view.findViewById(ResourceLookup.getInstance().getId("id", "mobile_login_rl"));
        // Assigns the base class's customerTelView from this layout.
        customerTelView = view.findViewById(ResourceLookup.getInstance().getId("id", "login_select_fragment_problem"));
        return view;
    }


    @Override
    public void handleMsg(Message msg) {
        if (getActivity() == null) {
            return;
        }
        // With what 10, the payload type decides the next step of the chain; any other what value
        // dismisses the loading dialog and reports the failing step.
        if (msg.what == 10) {
            if (msg.obj instanceof LoginController.DeviceBindResult) {
                LoginController.DeviceBindResult bindObj = (LoginController.DeviceBindResult) msg.obj;
                // A bound device ends the guest flow: the loading dialog is dismissed here because
                // no further request follows.
                if (bindObj.bound) {
                    eventTracker.reportEventDuration(getActivity(), "binding_tel_fail", "has_bound", 0, 22);//设备已经被绑定
                    dismissLoading();
                    ToastUtil.show(getActivity(), "该设备已经被绑定,请使用绑定的账号进行登录");
                    return;
                }
                // The next result arrives as a GuestAccountResult and is handled by the branch
                // just below.
                presenter.requestGuestAccount(handler);
            }
            if (msg.obj instanceof LoginController.GuestAccountResult) {
                LoginController.GuestAccountResult guestObj = (LoginController.GuestAccountResult) msg.obj;
                // Kept so the later TokenLoginResult can fill in the ids, so that branch relies
                // on this one having run first.
                guestUserInfo = guestObj.userInfo;
                // Logs in with the guest's accessToken and openId; its TokenLoginResult is handled
                // by the next branch.
                presenter.loginWithToken(handler, 0L, 14, guestUserInfo.accessToken, guestUserInfo.openId, 10);
            } else if (msg.obj instanceof LoginController.TokenLoginResult) {
                LoginController.TokenLoginResult authObj = (LoginController.TokenLoginResult) msg.obj;
                dismissLoading();
                // Overwrites the ids in guestUserInfo with the token login's values before
                // SpipeData and BindTipsFragment receive them.
                guestUserInfo.userId = authObj.userId;
                guestUserInfo.openId = authObj.openId;
                guestUserInfo.loginId = authObj.loginId;
                onGuestLoginSuccess(authObj);
            }
        } else {
            dismissLoading();
            // A failed device check shows a toast but stays on this page, unlike the two later
            // steps, which switch to SMS login.
            if (msg.obj instanceof LoginController.DeviceBindResult) {
                LoginController.DeviceBindResult errObj = (LoginController.DeviceBindResult) msg.obj;
                int errCode = errObj.errorCode;
                String errTips = errObj.errorMessage;
                if (!TextUtils.isEmpty(errTips)) {
                    ToastUtil.show(getActivity(), "errorCode:" + errCode + " " + errTips);
                } else {
                    // Used when no server message came back for the device check.
                    ToastUtil.show(getActivity(), "服务器发生点小异常,请稍后重试");
                }
                eventTracker.reportEventDuration(getActivity(), "binding_tel_fail", "has_bound", 0, 22);
            } else if (msg.obj instanceof LoginController.GuestAccountResult) {
                LoginController.GuestAccountResult guestObj = (LoginController.GuestAccountResult) msg.obj;
                int errCode = guestObj.errorCode;
                String errTips = guestObj.errorMessage;
                if (!TextUtils.isEmpty(errTips)) {
                    ToastUtil.show(getActivity(), "errorCode:" + errCode + " " + errTips);
                }
                // The fourth argument tells the two failing steps apart in the report: 1 for the
                // guest account request and 2 for the token login.
                eventTracker.reportEventDuration(getActivity(), "login_fail", "guest_login_fail", 1, errCode);
                showFragment(FragmentBuilder.of(SmsLoginFragment.class).build());
            } else if (msg.obj instanceof LoginController.TokenLoginResult) {
                LoginController.TokenLoginResult authObj = (LoginController.TokenLoginResult) msg.obj;
                int errCode = authObj.errorCode;
                String errTips = authObj.errorMessage;
                if (!TextUtils.isEmpty(errTips)) {
                    ToastUtil.show(getActivity(), "errorCode:" + errCode + " " + errTips);
                }
                eventTracker.reportEventDuration(getActivity(), "login_fail", "guest_login_fail", 2, errCode);
                showFragment(FragmentBuilder.of(SmsLoginFragment.class).build());
            }
        }
    }

    /**
     * Set from GuestAccountResult and completed from TokenLoginResult.
     */
    UserInfo guestUserInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventTracker.reportEventValue(getActivity(), "init_window", "window_show");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        visitorLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.reportEventValue(getActivity(), "init_window", "guest_login_btn_click");
                // The loading dialog stays up across all three requests; it is dismissed on the
                // bound-device stop, on any failure, or when the token result arrives.
                getLoadingDialog();
                presenter.checkDeviceBound(handler);
            }
        });
        mobileLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.reportEventValue(getActivity(), "init_window", "tel_login_btn_click");
                showFragment(FragmentBuilder.of(SmsLoginFragment.class).build());
            }
        });
    }

    private void onGuestLoginSuccess(LoginController.TokenLoginResult authObj) {
        // Hands the completed guestUserInfo to SpipeData as a MSG_USER_INFO_OK message before
        // navigating away.
        SpipeData.instance().onUserInfoRefreshed(Message.obtain(handler, SpipeData.MSG_USER_INFO_OK, guestUserInfo), false);
        eventTracker.reportEventValue(getActivity(), "login_success", "guest_login_success");
        // Reports 1 when accountState is 0, and 0 for any other state.
        SessionTracker.reportSource(getActivity(), authObj.accountState == 0 ? 1 : 0);
        // Passes FLOW_LOGIN_SELECT_CODE, so that in BindTipsFragment a back press finishes the
        // login as a success.
        showFragment(FragmentBuilder.of(BindTipsFragment.class)
                .put("from", MobileActivity.FLOW_LOGIN_SELECT_CODE)
                .put("login_id", guestUserInfo.loginId)
                .put("user_id", guestUserInfo.userId)
                .put("user_type", authObj.userType)
                .put("open_id", guestUserInfo.openId)
                .build()
        );
    }

    @Override
    protected void onCaptchaResult(String captcha, int challengeAction) {

    }

    @Override
    protected void onThemeChanged() {

    }

    @Override
    protected MobileActivity.PageInfo createPageInfo() {
        return getPrimaryPageInfo();
    }
}
