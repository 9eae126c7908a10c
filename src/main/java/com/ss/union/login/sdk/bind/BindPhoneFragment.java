/*
 * Lets the user enter a phone number and an SMS code, validates both, and on success finishes the
 * host MobileActivity with RESULT_OK and the bound account's ids in the result intent. The
 * arguments read in onCreate, with SpipeData values as fallbacks, describe the current account,
 * which is returned unchanged when back is pressed from the select flow. Network replies arrive as
 * Messages on the shared handler and handleMsg routes them by the type of msg.obj. The countdown
 * state lives in the host's PageInfo, where it is read when the timer is built and updated on each
 * successful send. onCreateView must set the view fields before onActivityCreated wires validators
 * and listeners to them.
 */
package com.ss.union.login.sdk.bind;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ss.union.core.network.HandlerUtils;
import com.ss.union.network.FormValidator;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.ToastUtil;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.account.SmsLoginFragment;
import com.ss.union.login.sdk.app.CountDownTimer;
import com.ss.union.login.sdk.app.LoginController;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.sdk.SdkResources;
import com.ss.union.sdk.article.base.download.AppUtil;
import com.ss.union.sdk.article.base.activity.BrowserActivity;

/**
 * Binds a phone number to the current account by chaining requests through handleMsg: bindMobile,
 * then requestAuthorize, then fetchToken, then loginWithToken. Every failure path reports a stage
 * number from 1 to 4 to the error tracker.
 */
public class BindPhoneFragment extends BaseLoginFragment implements HandlerUtils.IHandler {
    /**
     * smsValidator checks only the phone field and guards code sending; formValidator repeats
     * those checks and adds the code field and the agreement checkbox, guarding the bind request.
     */
    private FormValidator smsValidator;
    private CountDownTimer countdownTimer;
    /**
     * Stays null until a successful CodeToTokenEvent arrives, then gets the ids from the final
     * token-login reply before onBindSuccess reads it.
     */
    private UserInfo bindResult;
    private FormValidator formValidator;

    private EditText phoneInput;
    private EditText codeInput;
    private CheckBox agreementCheckBox;
    private TextView enterButton;
    private TextView resendButton;
    private ImageView clearPhoneButton;
    private ImageView clearCodeButton;
    private TextView otherLoginLink;
    private TextView userAgreementLink;

    /**
     * The account passed in as arguments. finishWithCurrentAccount returns these values, and from
     * decides whether back is intercepted. With no arguments they keep Java defaults, so from is 0
     * and back is not intercepted.
     */
    int userType;
    String loginId;
    String openId;
    int from;
    long userId;

    /**
     * Shows the server message when one is present, otherwise the string that AppUtil maps to the
     * error code. It also reports the failing stage in the duration slot of the event. For
     * example, a failed bind with code 5 and an empty message shows "errorCode:5 " followed by the
     * mapped text and reports stage 1.
     */
    private void showBindError(int errorCode, long stage, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            ToastUtil.show(getActivity(), "errorCode:" + errorCode + " " + msg);
        } else {
            ToastUtil.show(getActivity(), "errorCode:" + errorCode + " "
                    + getResources().getString(AppUtil.getErrorStringId(errorCode)));
        }

        eventTracker.reportEventDuration(getActivity(), "binding_tel_fail", "server_error", stage, errorCode);
    }

    /**
     * Re-sends the SMS code once a captcha is solved, passing the captcha data where sendAuthCode
     * passes null. The phone number is validated again first.
     */
    @Override
    protected void onCaptchaResult(String captchaData, int scenario) {
        if (smsValidator.validate()) {
            eventTracker.reportEventValue(getActivity(), "send_authcode", "binding_tel_send");
            String mobile = phoneInput.getText().toString();
            presenter.sendSmsCode(handler, mobile, captchaData, 24);
        }
    }

    @Override
    protected void onThemeChanged() {

    }

    /**
     * Returns the account from the arguments as the result without binding; the early return
     * covers a fragment that is no longer attached.
     */
    private void finishWithCurrentAccount() {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(MobileActivity.BUNDLE_UID, userId)
                .putExtra(MobileActivity.BUNDLE_REAL_TOKEN, loginId)
                .putExtra(MobileActivity.BUNDLE_UID_TYPE, userType)
                .putExtra(MobileActivity.BUNDLE_OPEN_ID, openId);
        // The cast assumes the host is MobileActivity, which is the activity that shows this
        // fragment for FLOW_BIND.
        MobileActivity activity = (MobileActivity) getActivity();
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    protected MobileActivity.PageInfo createPageInfo() {
        // Uses the primary PageInfo, so mobile, interval and lastSendTime are read from and
        // written to that shared object.
        return getPrimaryPageInfo();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The maximum length comes from an integer resource and is used both by the validators and
        // by the keyboard check below.
        int maxLength = getActivity().getResources().getInteger(ResourceLookup.getInstance().getResId("integer", "mobile_max_length"));
        smsValidator = FormValidator.with(getActivity())
                .notEmpty(phoneInput, ResourceLookup.getInstance().getResId("string", "error_mobile_empty"))
                .length(phoneInput, maxLength, ResourceLookup.getInstance().getResId("string", "error_mobile_length"));

        formValidator = FormValidator.with(getActivity())
                .notEmpty(phoneInput, ResourceLookup.getInstance().getResId("string", "error_mobile_empty"))
                .length(phoneInput, maxLength, ResourceLookup.getInstance().getResId("string", "error_mobile_length"))
                .notEmpty(codeInput, ResourceLookup.getInstance().getResId("string", "error_code_empty"))
                .noChinese(codeInput, ResourceLookup.getInstance().getResId("string", "error_password_chinese"))
                .checked(agreementCheckBox, SdkResources.getStringId( "error_user_agreement_disagree"));

        updateHintColor(phoneInput, getResources());
        bindClearButton(phoneInput, clearPhoneButton);

        updateHintColor(codeInput, getResources());
        bindClearButton(codeInput, clearCodeButton);

        // The keyboard opens on focus only when the stored number is missing or not exactly
        // maxLength long. With maxLength 11, a stored 11-character number skips it.
        if (TextUtils.isEmpty(pageInfo.mobile) || pageInfo.mobile.length() != maxLength) {
            bindFocusShowKeyboard(phoneInput);
        }

        // Returning false lets the input method still apply its default handling of the action
        // after the code send starts.
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendAuthCode();
                }

                return false;
            }
        });

        // Leaves binding for the SMS login screen through the host's fragment switch.
        otherLoginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.reportEventValue(getActivity(), "binding_tel_window", "other_account_login_btn_click");
                showFragment(com.ss.union.login.sdk.app.FragmentBuilder.of(SmsLoginFragment.class).build());
            }
        });
        userAgreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the user agreement in BrowserActivity with animation and swipe extras and
                // a localized title, then applies a slide-in transition.
                Intent intent = new Intent(getActivity(), BrowserActivity.class);
                intent.setData(Uri.parse("http://agreement.example/user_agreement/?hideAll=1"));
                intent.putExtra("use_anim", true);

                intent.putExtra("use_swipe", true);
                intent.putExtra("title", getString(SdkResources.getStringId( "user_agreement_title")));
                BindPhoneFragment.this.startActivity(intent);
                getActivity().overridePendingTransition(
                        ResourceLookup.getInstance().getResId("anim", "slide_in_right"),
                        ResourceLookup.getInstance().getResId("anim", "slide_out_left"));
            }
        });

        enterButton.setSelected(true);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (formValidator.validate()) {
                    eventTracker.reportEventValue(getActivity(), "binding_tel_window", "binding_btn_click");
                    hideKeyboard(phoneInput);
                    // The number is stored in pageInfo before the request so that it survives in
                    // the shared page state.
                    pageInfo.mobile = phoneInput.getText().toString();

                    // Each failure branch of handleMsg calls dismissLoading; on success the
                    // activity finishes.
                    getLoadingDialog();

                    presenter.bindMobile(handler, pageInfo.mobile, codeInput.getText().toString());
                }
            }
        });
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAuthCode();
            }
        });
        // The timer is built from the saved send time and interval. Each tick with count above 0
        // shows the remaining seconds and disables resend; at 0 it restores the send label and
        // enables the button.
        countdownTimer = new CountDownTimer(pageInfo.lastSendTime, pageInfo.interval, new CountDownTimer.Callback() {
            @Override
            public void onTick(long count) {
                if (count > 0) {
                    resendButton.setText(getString(ResourceLookup.getInstance().getResId("string", "resend_info_time"), count));
                    resendButton.setEnabled(false);
                } else {
                    resendButton.setText("发送验证码");
                    resendButton.setEnabled(true);
                }
            }
        });

    }

    /**
     * Sends the SMS code without captcha data after the phone number passes smsValidator.
     */
    private void sendAuthCode() {
        if (smsValidator.validate()) {
            eventTracker.reportEventValue(getActivity(), "send_authcode", "binding_tel_send");
            String mobile = phoneInput.getText().toString();
            presenter.sendSmsCode(handler, mobile, null, 24);
        }
    }

    @Override
    public void handleMsg(Message msg) {
        // A what of 10 moves on to the next step; any other value takes the error path of that
        // branch.
        if (msg.obj instanceof LoginController.SendCodeResult) {//send sms to bind
            LoginController.SendCodeResult result = (LoginController.SendCodeResult) msg.obj;
            if (msg.what == 10) {
                // The server's retry interval and the current time are saved to PageInfo before
                // the countdown restarts, so a later timer built from PageInfo starts from the
                // same values.
                pageInfo.interval = result.retryInterval;
                pageInfo.lastSendTime = System.currentTimeMillis();

                countdownTimer.start(pageInfo.lastSendTime, pageInfo.interval);

                eventTracker.reportEventValue(getActivity(), "send_authcode_success", "binding_tel_send_success");
            } else {
                dismissLoading();
                int code = result.errorCode;
                // Replies that need a captcha go to the base class's handleMsg instead of a toast;
                // the send-failure event is reported in both cases.
                if (!result.needCaptcha()) {
                    String msgStr = result.errorMessage;
                    if (!TextUtils.isEmpty(msgStr)) {
                        ToastUtil.show(getActivity(), "errorCode:" + code + " " + msgStr);
                    } else {
                        ToastUtil.show(getActivity(), "errorCode:" + code + " " + getResources().getString(AppUtil.getErrorStringId(code)));
                    }
                } else {
                    super.handleMsg(msg);
                }
                eventTracker.reportEventCode(getActivity(), "send_authcode_fail", "binding_tel_send_fail", code);
            }
        } else if (msg.obj instanceof LoginController.BindMobileEvent) {//bind
            LoginController.BindMobileEvent result = (LoginController.BindMobileEvent) msg.obj;
            if (msg.what == 10) {
                presenter.requestAuthorize(handler, 4);
            } else {
                dismissLoading();
                showBindError(result.errorCode, 1, result.errorMessage);
            }
        } else if (msg.obj instanceof LoginController.AuthorizeResult) {
            LoginController.AuthorizeResult result = (LoginController.AuthorizeResult) msg.obj;
            if (msg.what == 10) {
                presenter.fetchToken(handler, result.loginType, result.sessionKey);
            } else {
                dismissLoading();
                showBindError(result.errorCode, 2, result.errorMessage);
            }
        } else if (msg.obj instanceof LoginController.CodeToTokenEvent) {
            LoginController.CodeToTokenEvent result = (LoginController.CodeToTokenEvent) msg.obj;
            if (msg.what == 10) {
                // bindResult is set only here. The TokenLoginResult branch and onBindSuccess read
                // it, so this step has to come first.
                bindResult = result.userInfo;
                // The token response supplies user id, access token and open id. 12 is passed as
                // the user type.
                presenter.loginWithToken(handler, bindResult.userId, 12, bindResult.accessToken, bindResult.openId, result.loginType);
            } else {
                dismissLoading();
                showBindError(result.errorCode, 3, result.errorMessage);
            }
        } else if (msg.obj instanceof LoginController.TokenLoginResult) {
            LoginController.TokenLoginResult result = (LoginController.TokenLoginResult) msg.obj;
            if (msg.what == 10) {
                // Only the ids come from the token-login reply; accessToken and userType stay as
                // the token step set them.
                bindResult.userId = result.userId;
                bindResult.openId = result.openId;
                bindResult.loginId = result.loginId;

                onBindSuccess();
            } else {
                dismissLoading();
                int code = result.errorCode;
                String msgStr = result.errorMessage;
                // Error code 7 gets a fixed message in place of the server's; for other codes, an
                // empty server message falls back to the AppUtil string. The failure is reported
                // as stage 4.
                if (code == 7) {
                    msgStr = "您所绑定的手机号已注册，请绑定其他手机号或直接登录";
                } else if (TextUtils.isEmpty(msgStr)) {
                    msgStr = getResources().getString(AppUtil.getErrorStringId(code));
                }
                ToastUtil.show(getActivity(), "绑定失败" + ", errorCode = " + code + ", " + msgStr);
                eventTracker.reportEventDuration(getActivity(), "binding_tel_fail", "server_error", 4L, code);
            }
        }
    }

    /**
     * Saves the typed number, then hands bindResult to SpipeData as a MSG_USER_INFO_OK message and
     * finishes with the new ids. from is set to FLOW_BIND so the caller can tell a bind result
     * from a login result.
     */
    private void onBindSuccess() {
        if (bindResult != null) {
            eventTracker.reportEventValue(getActivity(), "binding_tel_success", null);
            String mobile = phoneInput.getText().toString();
            if (!TextUtils.isEmpty(mobile)) {
                saveMobile(mobile);
            }
            // The message is built on this handler but passed straight to onUserInfoRefreshed, not
            // sent through the handler.
            Message msg = Message.obtain(handler, SpipeData.MSG_USER_INFO_OK, bindResult);
            SpipeData.instance().onUserInfoRefreshed(msg, false);

            Intent intent = new Intent();
            intent.putExtra(MobileActivity.BUNDLE_REAL_TOKEN, bindResult == null ? "" : bindResult.loginId)
                    .putExtra(MobileActivity.BUNDLE_UID, bindResult == null ? "" : bindResult.userId)
                    .putExtra(MobileActivity.BUNDLE_UID_TYPE, bindResult == null ? "" : bindResult.userType)
                    .putExtra(MobileActivity.BUNDLE_OPEN_ID, bindResult == null ? "" : bindResult.openId)
                    .putExtra(MobileActivity.LOGIN_REQUEST_FROM, MobileActivity.FLOW_BIND);
            MobileActivity activity = (MobileActivity) getActivity();
            if (getActivity() == null) {
                return;
            }
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window-show event is reported on every creation, including re-creation after a
        // configuration change.
        eventTracker.reportEventValue(getActivity(), "binding_tel_window", "window_show");
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Each fallback getter runs even when the argument is present, because its value is
            // passed as the default.
            openId = bundle.getString(MobileActivity.BUNDLE_OPEN_ID, SpipeData.instance().getLastLoginOpenId(getActivity()));
            loginId = bundle.getString(MobileActivity.BUNDLE_REAL_TOKEN, SpipeData.instance().getLoginId());
            userType = bundle.getInt(MobileActivity.BUNDLE_UID_TYPE, SpipeData.instance().getUidType());
            from = bundle.getInt(MobileActivity.LOGIN_REQUEST_FROM);
            userId = bundle.getLong(MobileActivity.BUNDLE_UID, SpipeData.instance().getUserId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout and view ids are looked up by name through ResourceLookup instead of
        // generated R constants.
        final View root = inflater.inflate(ResourceLookup.getInstance().getResId("layout", "tt_fragment_bind_by_sms_captcha"), container, false);
        phoneInput = root.findViewById(ResourceLookup.getInstance().getResId("id", "tt_sms_bind_phone_input"));
        clearPhoneButton = root.findViewById(ResourceLookup.getInstance().getResId("id", "tt_sms_bind_phone_clear"));
        codeInput = root.findViewById(ResourceLookup.getInstance().getResId("id", "tt_sms_bind_code_input"));
        clearCodeButton = root.findViewById(ResourceLookup.getInstance().getResId("id", "tt_sms_bind_code_clear"));
        resendButton = root.findViewById(ResourceLookup.getInstance().getResId("id", "tt_sms_bind_resend_btn"));
        enterButton = root.findViewById(ResourceLookup.getInstance().getResId("id", "tt_sms_bind_enter_btn"));
        otherLoginLink = root.findViewById(ResourceLookup.getInstance().getResId("id", "tt_bind_to_sms"));
        agreementCheckBox = root.findViewById(ResourceLookup.getInstance().getResId("id", "tt_bind_agreement_cb"));
        userAgreementLink = root.findViewById(ResourceLookup.getInstance().getResId("id", "tt_bind_user_agreement_link"));
        return root;
    }

    @Override
    public boolean onBackIntercepted() {
        // when opened from the select flow, back returns the current account instead of leaving unbound
        if (from == MobileActivity.FLOW_LOGIN_SELECT_CODE) {
            // Returning true tells the caller that back was handled, because
            // finishWithCurrentAccount has already finished the activity.
            finishWithCurrentAccount();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The timer is paused and resumed with the fragment; the null checks cover lifecycle calls
        // that come before onActivityCreated has built it.
        if (countdownTimer != null) {
            countdownTimer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (countdownTimer != null) {
            countdownTimer.resume();
        }
    }

}
