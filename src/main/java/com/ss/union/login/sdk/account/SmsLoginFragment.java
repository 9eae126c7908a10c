/*
 * Logs in with a phone number and an SMS code. onCreateView finds the views, and onActivityCreated
 * builds the validators and listeners, then creates the resend countdown. The countdown is created
 * from pageInfo's last send time and interval, and onPause and onResume pause and resume it.
 * Sending a code runs through sendSmsCode, or through onCaptchaResult when a captcha was demanded.
 * A successful send stores the retry interval in pageInfo and starts the countdown. A successful
 * login goes on to requestAuthorize, and messages of other types are passed to the base class.
 * onViewStateRestored fills the phone field from pageInfo or from the last mobile saved by
 * AccountManager.
 */
package com.ss.union.login.sdk.account;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.union.login.sdk.AccountManager;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.CountDownTimer;
import com.ss.union.login.sdk.app.FragmentBuilder;
import com.ss.union.login.sdk.app.LoginController;
import com.ss.union.network.FormValidator;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.ToastUtil;
import com.ss.union.sdk.SdkResources;
import com.ss.union.sdk.article.base.activity.BrowserActivity;
import com.ss.union.sdk.article.base.download.AppUtil;

public class SmsLoginFragment extends BaseLoginFragment {

    private EditText phoneInput;
    private EditText codeInput;
    private ImageView phoneClearIcon;
    private ImageView codeClearIcon;
    private TextView loginButton;
    private TextView resendButton;
    private RelativeLayout resendLayout;
    private ImageView backIcon;
    private TextView mobileLoginLink;

    private CheckBox agreementCheckBox;
    private TextView agreementLink;

    /**
     * phoneValidator guards sending a code. loginValidator repeats the phone rules and adds the
     * code, non-Chinese-text and agreement checks.
     */
    private FormValidator  phoneValidator;
    private FormValidator  loginValidator;
    /**
     * Created at the end of onActivityCreated; it may be null before that, hence the checks in
     * onPause and onResume.
     */
    private CountDownTimer resendCountDown;


    @Override
    protected MobileActivity.PageInfo createPageInfo() {
        return getPrimaryPageInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Three values reach the window_show event: the token_expired argument, for example 1000
        // from AutoLoginFragment; 0 when the arguments lack that key; or -1 when there are no
        // arguments at all.
        int tokenExpired = 0;
        if (bundle != null) {
            tokenExpired = bundle.getInt("token_expired", 0);
        } else {
            tokenExpired = -1;
        }
        eventTracker.reportEventCode(getActivity(), "authcode_login_window", "window_show", tokenExpired);
    }

    @Override
    public void handleMsg(Message msg) {
        if (msg.obj instanceof LoginController.SmsLoginResult) {
            // The dialog is dismissed for both outcomes, since it was shown by the login button
            // before loginBySms.
            dismissLoading();
            LoginController.SmsLoginResult loginObj = (LoginController.SmsLoginResult) msg.obj;
            if (msg.what == 10) {
                // Login by SMS only completes its first step here; the authorize result has a
                // different payload type, so it goes to super.handleMsg in the final else.
                presenter.requestAuthorize(handler, 9);
            } else {
                int errCode = loginObj.errorCode;
                String errTips = loginObj.errorMessage;
                eventTracker.reportEventDuration(getActivity(), "login_fail", "authcode_login_fail", 1, errCode);
                if (!TextUtils.isEmpty(errTips)) {
                    ToastUtil.show(getActivity(), "errorCode:" + errCode + " " + errTips);
                } else {
                    ToastUtil.show(getActivity(), "errorCode:" + errCode + " " + getResources().getString(AppUtil.getErrorStringId(errCode)));
                }
            }
        } else if (msg.obj instanceof LoginController.SendCodeResult) {
            LoginController.SendCodeResult resObj = (LoginController.SendCodeResult) msg.obj;
            if (msg.what == 10) {
                // Keeps the interval and send time in pageInfo so that a rebuilt view can
                // construct the countdown at the same point.
                pageInfo.interval = resObj.retryInterval;
                pageInfo.lastSendTime = System.currentTimeMillis();
                resendCountDown.start(pageInfo.lastSendTime, pageInfo.interval);
                eventTracker.reportEventValue(getActivity(), "send_authcode_success", "authcode_login_send_success");
            } else {
                dismissLoading();
                int errCode = resObj.errorCode;
                // A send that needs a captcha is delegated to the base class without a toast or a
                // failure event; onCaptchaResult later resends the code with the captcha.
                if (resObj.needCaptcha()) {
                    super.handleMsg(msg);
                    return;
                }
                String errTips = resObj.errorMessage;
                if (!TextUtils.isEmpty(errTips)) {
                    ToastUtil.show(getActivity(), "errorCode:" + errCode + " " + errTips);
                } else {
                    ToastUtil.show(getActivity(), "errorCode:" + errCode + " " + getResources().getString(AppUtil.getErrorStringId(errCode)));
                }
                eventTracker.reportEventCode(getActivity(), "send_authcode_fail", "authcode_login_send_fail", errCode);
            }
        } else {
            // Every other message type is left to BaseLoginFragment.
            super.handleMsg(msg);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The integer resource sets both the length rule for the phone field and the focus choice
        // below.
        int maxLength = getActivity().getResources().getInteger(
                ResourceLookup.getInstance().getId("integer", "mobile_max_length"));

        phoneValidator = FormValidator.with(getActivity())
                .require(this.phoneInput, ResourceLookup.getInstance().getId("string", "error_mobile_empty"))
                .require(this.phoneInput, maxLength, ResourceLookup.getInstance().getId("string", "error_mobile_length"));
        // Checks run in the order they are added; the agreement checkbox must be checked before
        // any login request is sent.
        loginValidator = FormValidator.with(getActivity())
                .require(this.phoneInput, ResourceLookup.getInstance().getId("string", "error_mobile_empty"))
                .require(this.phoneInput, maxLength, ResourceLookup.getInstance().getId("string", "error_mobile_length"))
                .require(this.codeInput, ResourceLookup.getInstance().getId("string", "error_code_empty"))
                .rejectChinese(codeInput, ResourceLookup.getInstance().getId("string", "error_password_chinese"))
                .require(agreementCheckBox, SdkResources.getStringId("error_user_agreement_disagree"));

        updateHintColor(phoneInput, getResources());
        bindClearButton(phoneInput, phoneClearIcon);

        updateHintColor(codeInput, getResources());
        bindClearButton(codeInput, codeClearIcon);

        // When the remembered mobile already has exactly maxLength characters, the keyboard opens
        // on the code field instead; for example, with maxLength 11, an 11-character stored number
        // focuses the code input.
        EditText focusInput = phoneInput;
        if (!TextUtils.isEmpty(pageInfo.mobile) && pageInfo.mobile.length() == maxLength) {
            focusInput = codeInput;
        }

        bindFocusShowKeyboard(focusInput);

        loginButton.setSelected(true);

        // Pressing Done on the phone keyboard sends a code; returning false lets the default
        // action still run.
        phoneInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendSmsCode();
                }
                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginValidator.validate()) {
                    eventTracker.reportEventValue(getActivity(), "authcode_login_window", "authcode_login_btn_click");
                    hideKeyboard(phoneInput);
                    // The number is saved into pageInfo before the request, so the field can be
                    // refilled later from pageInfo.
                    pageInfo.mobile = phoneInput.getText().toString();
                    getLoadingDialog();
                    presenter.loginBySms(handler, pageInfo.mobile, codeInput.getText().toString());
                }
            }
        });

        mobileLoginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.reportEventValue(getActivity(), "authcode_login_window", "account_login_btn_click");
                // The phone number typed so far is carried over to MobileLoginFragment.
                showFragment(FragmentBuilder.of(MobileLoginFragment.class)
                        .put("mobile", phoneInput.getText().toString())
                        .build());
            }
        });

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventTracker.reportEventValue(getActivity(), "authcode_login_window", "jump_to_init_window");
                showFragment(FragmentBuilder.of(SelectLoginFragment.class).build());
            }
        });

        // The resend area is disabled while the countdown is above zero, so this click only sends
        // after the interval has passed.
        resendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSmsCode();
            }
        });

        // Opens the user agreement in BrowserActivity with its title and a slide-in transition.
        agreementLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BrowserActivity.class);
                intent.setData(Uri.parse("http://web.example/user_agreement/?hideAll=1"));
                intent.putExtra("use_anim", true);
                intent.putExtra("use_swipe", true);
                intent.putExtra("title", getString(SdkResources.getStringId("user_agreement_title")));
                startActivity(intent);
                getActivity().overridePendingTransition(ResourceLookup.getInstance().getId("anim", "slide_in_right"),
                        ResourceLookup.getInstance().getId("anim", "slide_out_left"));
            }
        });

        // Built last from pageInfo so a countdown already running resumes at the right point. At
        // zero the resend button and its layout are re-enabled, with the button's default label.
        resendCountDown = new CountDownTimer(pageInfo.lastSendTime, pageInfo.interval, new CountDownTimer.Callback() {
            @Override
            public void onTick(long ms) {
                // Any positive remaining time shows the formatted countdown and disables both the
                // button and its layout.
                if (ms > 0) {
                    resendButton.setText(getString(ResourceLookup.getInstance().getId("string", "resend_info_time"), ms));
                    resendButton.setEnabled(false);
                    resendLayout.setEnabled(false);
                } else {
                    resendButton.setText("发送验证码");
                    resendButton.setEnabled(true);
                    resendLayout.setEnabled(true);
                }
            }
        });
    }

    // Sends the SMS verification code to the entered phone number
    private void sendSmsCode() {
        // Validates only the phone number; the code and agreement checks apply only to logging in.
        if (phoneValidator.validate()) {
            eventTracker.reportEventValue(getActivity(), "send_authcode", "authcode_login_send");
            String phone = phoneInput.getText().toString();
            // The number is saved before the request, whether or not the send later succeeds.
            saveMobile(phone);
            presenter.sendSmsCode(handler, phone, null, 24);
        }
    }

    @Override
    protected void onThemeChanged() {
    }

    @Override
    protected void onCaptchaResult(String captcha, int challengeAction) {
        // Repeats the send using the current phone field together with the captcha, without
        // validating the field again.
        presenter.sendSmsCode(handler, phoneInput.getText().toString(), captcha, 24);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceLookup.getInstance().getId("layout", "tt_fragment_login_by_sms_captcha"), container, false);
        phoneInput = view.findViewById(ResourceLookup.getInstance().getId("id", "tt_sms_login_phone_input"));
        phoneClearIcon = view.findViewById(ResourceLookup.getInstance().getId("id", "tt_sms_login_phone_clear"));

        codeInput = view.findViewById(ResourceLookup.getInstance().getId("id", "tt_sms_login_code_input"));
        codeClearIcon = view.findViewById(ResourceLookup.getInstance().getId("id", "tt_sms_login_code_clear"));

        backIcon = view.findViewById(ResourceLookup.getInstance().getId("id", "iv_back_login_select"));
        resendButton = view.findViewById(ResourceLookup.getInstance().getId("id", "tt_sms_login_resend_btn"));
        resendLayout = view.findViewById(ResourceLookup.getInstance().getId("id", "tt_sms_login_resend_btn_rl"));
        loginButton = view.findViewById(ResourceLookup.getInstance().getId("id", "tt_sms_login_enter_btn"));
        mobileLoginLink = view.findViewById(ResourceLookup.getInstance().getId("id", "tt_sms_login_by_mobile"));
        // Widens the tap area of the small back icon.
        expandTouchArea(backIcon, 100, 100, 100, 100);

        agreementCheckBox = view.findViewById(ResourceLookup.getInstance().getId("id", "tt_sms_login_user_agreement_cb"));
        agreementLink = view.findViewById(ResourceLookup.getInstance().getId("id", "tt_sms_login_user_agreement_link"));
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (resendCountDown != null) {
            // Pausing keeps the countdown from ticking while the fragment is hidden; onResume
            // continues it.
            resendCountDown.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (resendCountDown != null) {
            resendCountDown.resume();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // A label in pageInfo is consumed once: it replaces the mobile and is cleared, so a later
        // restore does not apply it again.
        if (!TextUtils.isEmpty(pageInfo.label)) {
            pageInfo.mobile = pageInfo.label;
            pageInfo.label = null;
        }

        if (TextUtils.isEmpty(pageInfo.mobile)) {
            // With no mobile remembered for this page, it falls back to the last mobile saved by
            // AccountManager.
            phoneInput.setText(AccountManager.getInstance().getLastMobile());
        } else {
            phoneInput.setText(pageInfo.mobile);
        }
        // Moves the cursor to the end of the restored number so that typing continues after it.
        phoneInput.setSelection(phoneInput.getText().length());
    }
}
