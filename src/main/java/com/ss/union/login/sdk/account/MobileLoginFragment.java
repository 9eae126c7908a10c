/*
 * This fragment signs a user in with a mobile number and password. onCreate picks the starting
 * number, onCreateView binds the views, onActivityCreated sets up validation and the click
 * handlers, and onViewStateRestored then writes pageInfo.mobile into the number field. The login
 * button validates the form and calls presenter.login with the shared handler. handleMsg receives
 * the result and either requests authorization, shows an error dialog or defers to the base class.
 * The forgot-password, register and code-login links all open SmsLoginFragment, but with different
 * page info and arguments.
 */
package com.ss.union.login.sdk.account;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ss.union.network.FormValidator;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.StringUtils;
import com.ss.union.login.sdk.AccountManager;
import com.ss.union.login.sdk.activity.BaseLoginFragment;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.FragmentBuilder;
import com.ss.union.login.sdk.app.LoginController;
import com.ss.union.sdk.SdkResources;
import com.ss.union.sdk.article.base.ArticleSdk;

public class MobileLoginFragment extends BaseLoginFragment {

  private EditText passwordInput;
  private TextView loginBtn;
  private RelativeLayout forgetRl;
  private TextView forgetTv;
  private TextView registerTv;
  private EditText mobileInput;
  private ImageView clearMobileIv;
  private ImageView clearPasswordIv;
  /**
   * Holds the "mobile" argument, or AccountManager's stored number when there are no arguments.
   * onActivityCreated copies it into pageInfo.mobile only when it is non-empty.
   */
  private String mobileArg;
  private View mobileFrame;
  private View passwordFrame;
  private FormValidator formValidator;
  private TextView directLoginTv;
  private TextView titleDesc;

  /**
   * Set by the register or forgot-password click and cleared on the next onResume, so each return
   * from that page reports exactly one back event.
   */
  private boolean fromRegister = false;
  private boolean fromForgetPassword = false;

  /**
   * msg.obj must be a LoginController.PasswordLoginResult. OK moves to SmsLoginFragment with the secondary page
   * info.
   */
  private void showLoginErrorDialog(Message msg) {
    ArticleSdk.getInstance().createDialogBuilder(getActivity()).setMessage(
        ((LoginController.PasswordLoginResult) msg.obj).errorMessage
    ).setPositiveButton(ResourceLookup.getInstance().getIdentifier("string", "label_ok"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        showFragmentWithInfo(FragmentBuilder.of(SmsLoginFragment.class).build(), getSecondaryPageInfo());
      }
    }).setNegativeButton(ResourceLookup.getInstance().getIdentifier("string", "label_cancel"), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    }).show();
  }

  @Override
  protected void onCaptchaResult(String code, int requestCode) {
    // Retries the same login with the captcha code and ignores requestCode. The number comes from
    // pageInfo.mobile, which the login click saved, so later edits to the number field are not
    // used. The password is read fresh from the field.
    presenter.login(handler, pageInfo.mobile, passwordInput.getText().toString(),code);
  }

  @Override
  protected void onThemeChanged() {

  }

  @Override
  protected MobileActivity.PageInfo createPageInfo() {
    return getPrimaryPageInfo();
  }

  @Override
  public void handleMsg(Message msg) {
    // Messages that fail isCaptchaMessage are dropped whole, so the base class never sees them
    // either.
    if (!isCaptchaMessage(msg)) {
      return;
    }
    dismissLoading();
    if (msg.obj instanceof LoginController.PasswordLoginResult) {
      LoginController.PasswordLoginResult error = (LoginController.PasswordLoginResult) msg.obj;
      // A result with what 10 is not treated as a failure: it starts authorization with argument 2
      // and reports no fail event.
      if (msg.what == 10) {
        presenter.requestAuthorize(handler, 2);
        return;
      }
      eventTracker.reportEventDuration(getActivity(),"login_fail","account_login_fail",1L,error.errorCode);
      // A non-empty error message is shown in this fragment's own dialog and the base handling is
      // skipped. A result without a message, or any other obj type, falls through to
      // super.handleMsg.
      if (!StringUtils.isEmpty(error.errorMessage)) {
        showLoginErrorDialog(msg);
        return;
      }
    }
    super.handleMsg(msg);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    String title = null;
    Bundle bundle = getArguments();
    if (bundle != null) {
      title = bundle.getString("bundle_title");
    }

    if (!StringUtils.isEmpty(mobileArg)) {
      pageInfo.mobile = mobileArg;
    }
    // maxLength is read from an integer resource and serves two purposes: the length rule for the
    // number and the choice of initial focus below.
    int maxLength = getActivity().getResources().getInteger(ResourceLookup.getInstance().getIdentifier("integer", "mobile_max_length"));
    // Registers two rules on the number field (not empty, length) and two on the password field
    // (not empty, no Chinese characters). The click handler runs all of them through validate().
    formValidator = FormValidator.with(getActivity())
        .notEmpty(mobileInput, ResourceLookup.getInstance().getIdentifier("string", "error_mobile_empty"))
        .length(mobileInput, maxLength, ResourceLookup.getInstance().getIdentifier("string", "error_mobile_length"))
        .notEmpty(passwordInput, ResourceLookup.getInstance().getIdentifier("string", "error_password_empty"))
        .noChinese(passwordInput, ResourceLookup.getInstance().getIdentifier("string", "error_password_chinese"));

    titleView.setText(StringUtils.isEmpty(title) ? getString(SdkResources.getStringId("login_toutiao")) : title);
    titleDesc.setText(SdkResources.getStringId("login_frag_desc"));
    updateHintColor(mobileInput, getResources());
    bindClearButton(mobileInput, clearMobileIv);
    updateHintColor(passwordInput, getResources());
    bindClearButton(passwordInput, clearPasswordIv);
    // Example: if the resource gives 11 and pageInfo.mobile already has 11 characters, the
    // password field takes focus. An empty or shorter number focuses the number field instead.
    // This check reads pageInfo.mobile, because onViewStateRestored has not filled the number
    // field yet.
    bindFocusShowKeyboard(!TextUtils.isEmpty(pageInfo.mobile) && pageInfo.mobile.length() == maxLength ? passwordInput : mobileInput);

    loginBtn.setSelected(true);
    loginBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (formValidator.validate()) {
          eventTracker.reportEventValue(getActivity(),"account_login_window","account_login_btn_click");
          hideKeyboard(mobileInput);
          // The typed number is stored in pageInfo and saved before the request, so
          // onCaptchaResult can resend it. The first attempt passes a null captcha.
          pageInfo.mobile = mobileInput.getText().toString();
          saveMobile(pageInfo.mobile);
          getLoadingDialog();
          presenter.login(handler, pageInfo.mobile, passwordInput.getText().toString(),null);
        }
      }
    });

    forgetRl.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        eventTracker.reportEventValue(getActivity(),"account_login_window","forget_password_btn_click");
        fromForgetPassword = true;
        hideKeyboard(mobileInput);
        // Forgot password opens the code page with the primary page info and no number argument.
        showFragmentWithInfo(FragmentBuilder.of(SmsLoginFragment.class).build(), getPrimaryPageInfo());
      }
    });

    registerTv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        eventTracker.reportEventValue(getActivity(),"account_login_window","register_btn_click");
        fromRegister = true;
        hideKeyboard(mobileInput);
        // Register passes the currently typed number as the "mobile" argument together with the
        // secondary page info.
        showFragmentWithInfo(FragmentBuilder.of(SmsLoginFragment.class).put("mobile", mobileInput.getText().toString()).build(), getSecondaryPageInfo());
      }
    });

    directLoginTv.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        eventTracker.reportEventValue(getActivity(),"account_login_window","switch_to_authcode_btn_click");
        showFragmentWithInfo(FragmentBuilder.of(SmsLoginFragment.class).build(), getSecondaryPageInfo());
      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = getArguments();
    // When arguments exist but lack "mobile", getString returns null and AccountManager is not
    // consulted.
    mobileArg = bundle != null ? bundle.getString("mobile") : AccountManager.getInstance().getMobile();
    eventTracker.reportEventValue(getActivity(), "account_login_window", "window_show");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(ResourceLookup.getInstance().getIdentifier("layout", "mobile_login_fragment"), container, false);
    titleDesc = view.findViewById(ResourceLookup.getInstance().getIdentifier("id","title_desc"));
    loginBtn = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "login_btn"));
    forgetTv = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "forget"));
    forgetRl = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "forget_rl"));
    registerTv = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "register"));
    passwordInput = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "password_input"));
    clearPasswordIv = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "clear_password"));
    mobileInput = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "mobile_input"));
    clearMobileIv = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "clear_mobile"));
    mobileFrame = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "mobile_frame"));
    passwordFrame = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "password_frame"));
    directLoginTv = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "direct_login"));

    return view;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the typed number so that a later view restore puts it back into the field.
    pageInfo.mobile = mobileInput.getText().toString();
  }

  @Override
  public void onResume() {
    super.onResume();
    if (fromForgetPassword) {
      fromForgetPassword = false;
      eventTracker.reportEvent(getActivity(),"forget_psw_back1");
    }

    if (fromRegister) {
      fromRegister = false;
      eventTracker.reportEvent(getActivity(),"register_back1");
    }
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    // A non-empty label takes precedence over the saved number once. It is then cleared so later
    // restores use mobile.
    if (!TextUtils.isEmpty(pageInfo.label)) {
      pageInfo.mobile = pageInfo.label;
      pageInfo.label = null;
    }
    mobileInput.setText(pageInfo.mobile);
    // Moves the cursor to the end of the restored number.
    mobileInput.setSelection(mobileInput.getText().length());
  }
}
