/*
 * Base for fragments hosted in MobileActivity that run a login flow, and that share its title bar,
 * night-mode theming, input helpers, loading dialog and captcha dialog. Subclasses start requests
 * through the LoginController presenter, passing the MessageHandler. Replies come back on that
 * handler into handleMsg: messages with what 10 advance an authorize, code-to-token and
 * token-login chain, and messages with what 11 either show a captcha or report the failed step. A
 * completed chain stores the user, sets the activity result and finishes the host activity. In the
 * lifecycle, onViewCreated finds the title views, onActivityCreated builds the presenter and
 * handler, and onResume applies the theme.
 */
package com.ss.union.login.sdk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.TouchDelegate;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ss.union.core.base.AbsFragment;
import com.ss.union.network.MessageHandler;
import com.ss.union.network.ResourceLookup;
import com.ss.union.login.sdk.app.AppEventReporter;
import com.ss.union.login.sdk.app.LoginController;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.app.ThemeResolver;
import com.ss.union.login.sdk.AccountManager;
import com.ss.union.login.sdk.dialog.CaptchaDialogFragment;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.sdk.article.base.ArticleSdk;
import com.ss.union.sdk.article.base.download.AppUtil;
import com.ss.union.sdk.common.stats.SessionTracker;

import java.io.Serializable;

public abstract class BaseLoginFragment extends AbsFragment implements MessageHandler.MessageCallback {
    protected LoginController presenter;
    protected MessageHandler handler;
    private TextView backView;
    protected TextView titleView;
    private View rootView;
    protected View titleBar;
    protected TextView customerTelView;
    /**
     * Guards bindFocusShowKeyboard so it wires a view only once, until onActivityCreated sees a
     * PageInfo whose flag is set and clears it.
     */
    private boolean focusRequested = false;

    protected MobileActivity.PageInfo pageInfo;

    /**
     * Carries the user across handleMsg steps: it is filled from the CodeToTokenEvent and
     * completed from the TokenLoginResult.
     */
    private UserInfo userInfo;

    /**
     * A single dialog reused for every captcha round; it is created on the first captcha event and
     * nulled by dismissCaptcha, so the next event builds a fresh one.
     */
    private CaptchaDialogFragment captchaDialog;

    protected boolean nightMode;
    private ProgressDialog loadingDialog;

    /**
     * Reports login success and failure events under the "SDK_GAME" label.
     */
    protected AppEventReporter eventTracker = new AppEventReporter("SDK_GAME");

    /**
     * Only acts when the host is a MobileActivity; otherwise the call does nothing.
     */
    protected void showFragment(Fragment fragment) {
        if (getActivity() != null && getActivity() instanceof MobileActivity) {
            ((MobileActivity) getActivity()).showFragment(fragment);
        }
    }

    /**
     * Hides any loading dialog first and marks the given PageInfo's flag, then shows the fragment
     * through the two-argument overload with true. The flag is set on the parameter, not on this
     * fragment's pageInfo field.
     */
    protected void showFragmentWithInfo(Fragment fragment, MobileActivity.PageInfo pageInfo) {
        if (getActivity() != null && getActivity() instanceof MobileActivity) {
            dismissLoading();
            if (pageInfo != null) {
                pageInfo.flag = true;
            }
            ((MobileActivity) getActivity()).showFragment(fragment, true);
        }
    }

    protected void hideKeyboard(View editView) {
        if (getActivity() == null) {
            return;
        }
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(editView.getWindowToken(), 0);
    }

    /**
     * The hint color is reapplied whenever the text becomes empty, so it follows the SDK's current
     * night mode at that moment rather than the mode when the watcher was added.
     */
    protected void updateHintColor(final EditText editText, final Resources res) {
        if (editText == null) {
            return;
        }
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() == 0) {
                    editText.setHintTextColor(res.getColor(ThemeResolver.resolve(ResourceLookup.getInstance().getIdentifier("color", "edit_hint_color"),
                            ArticleSdk.getInstance().isNightMode())));
                }
            }
        });
    }

    /**
     * The clear button is visible only while the field has focus and holds text. Focus, click and
     * text events keep it in step, and any focus listener already on the field still runs after
     * this one.
     */
    protected void bindClearButton(final EditText editText, final View clearButton) {
        if (editText == null || clearButton == null) {
            return;
        }
        updateClearButton(clearButton, editText.getText(), editText.hasFocus());
        // Captured so that replacing the listener does not drop behaviour set earlier, for example
        // by bindFocusShowKeyboard.
        final View.OnFocusChangeListener previousListener = editText.getOnFocusChangeListener();
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (editText == view) {
                    if (hasFocus) {
                        updateClearButton(clearButton, editText.getText(), editText.hasFocus());
                    } else {
                        clearButton.setVisibility(View.GONE);
                    }

                }
                if (previousListener != null) {
                    previousListener.onFocusChange(view, hasFocus);
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearButton(clearButton, s, editText.hasFocus());
            }
        });

    }

    /**
     * For example, a focused field containing "1" shows the button, while an unfocused field or an
     * empty one hides it.
     */
    private static void updateClearButton(View clearButton, Editable editable, boolean focus) {
        if (focus && editable.toString().length() > 0) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the number to both AccountManager and SpipeData so that both hold the same mobile.
     */
    protected void saveMobile(String mobile) {
        AccountManager.getInstance().setMobile(mobile);
        SpipeData.instance().setMobile(mobile);
    }

    @Override
    public void handleMsg(Message msg) {
        // Replies can arrive after the view is gone or with no payload; both are dropped before
        // any cast is tried.
        if (!isViewValid() || msg.obj == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        // What 10 drives the login chain in order: an AuthorizeResult triggers fetchToken, the
        // CodeToTokenEvent it yields triggers loginWithToken, and the TokenLoginResult finishes
        // the login.
        if (msg.what == 10) {
            if (msg.obj instanceof LoginController.AuthorizeResult) {
                LoginController.AuthorizeResult event = (LoginController.AuthorizeResult) msg.obj;
                presenter.fetchToken(handler, event.loginType, event.sessionKey);
            } else if (msg.obj instanceof LoginController.CodeToTokenEvent) {
                LoginController.CodeToTokenEvent event = (LoginController.CodeToTokenEvent) msg.obj;
                // userInfo is stored here because the later TokenLoginResult branch writes into
                // it and needs it to be non-null.
                userInfo = event.userInfo;
                // The 12 passed here is a fixed argument of loginWithToken; the other values come
                // from the exchanged user info.
                presenter.loginWithToken(handler, userInfo.userId, 12, userInfo.accessToken, userInfo.openId, event.loginType);
            } else if (msg.obj instanceof LoginController.TokenLoginResult) {
                LoginController.TokenLoginResult tokenResult = (LoginController.TokenLoginResult) msg.obj;
                // This relies on userInfo having been set by an earlier CodeToTokenEvent on this
                // fragment.
                userInfo.userId = tokenResult.userId;
                userInfo.openId = tokenResult.openId;
                userInfo.loginId = tokenResult.loginId;
                onLoginSuccess(tokenResult.loginType, userInfo, tokenResult.accountState);
            } else if (msg.obj instanceof LoginController.CaptchaVerifyEvent) {
                //  更新验证码窗
                if (captchaDialog != null) {
                    LoginController.CaptchaVerifyEvent event = (LoginController.CaptchaVerifyEvent) msg.obj;
                    // This is the reply to presenter.refreshCaptcha from the dialog's onRefresh;
                    // it shows the new image with no error text.
                    captchaDialog.refreshCaptcha(event.refreshedCaptcha, "");
                }
            }

        } else if (msg.what == 11) {
            // 需要弹出验证码，弹窗，上报登录失败事件
            if (msg.obj instanceof LoginController.CaptchaEvent) {
                final LoginController.CaptchaEvent captchaEvent = (LoginController.CaptchaEvent) msg.obj;
                // 弹出验证码框
                if (captchaEvent.needCaptcha()) {
                    if (captchaDialog == null) {
                        captchaDialog = CaptchaDialogFragment.newInstance(captchaEvent.captcha, captchaEvent.scenario, new CaptchaDialogFragment.CaptchaCallback() {
                            @Override
                            public void onRefresh() {
                                presenter.refreshCaptcha(handler, captchaEvent.scenario);
                            }

                            @Override
                            public void onSubmit(String code, int callbackParam) {
                                onCaptchaResult(code, callbackParam);
                                dismissCaptcha();
                            }
                        });
                    } else {
                        captchaDialog.refreshCaptcha(captchaEvent.captcha, captchaEvent.errorMessage);
                    }
                    // Checking the "captcha" tag keeps the dialog from being shown twice when it
                    // is already attached.
                    if (getActivity().getSupportFragmentManager().findFragmentByTag("captcha") == null) {
                        captchaDialog.show(getActivity().getSupportFragmentManager(), "captcha");
                    }
                    presenter.resetCaptcha(captchaEvent);
                    return;
                } else {
                    // 上报登录失败事件
                    if (msg.obj instanceof LoginController.AuthorizeResult) {
                        int type = ((LoginController.AuthorizeResult) msg.obj).loginType;
                        if (type == 2) {
                            eventTracker.reportEventDuration(getActivity(), "login_fail", "account_login_fail", 2L, ((LoginController.AuthorizeResult) msg.obj).errorCode);
                        } else if (type == 9) {
                            eventTracker.reportEventDuration(getActivity(), "login_fail", "authcode_login_fail", 2L, ((LoginController.AuthorizeResult) msg.obj).errorCode);

                        }

                    }
                    if (msg.obj instanceof LoginController.CodeToTokenEvent) {
                        LoginController.CodeToTokenEvent event = (LoginController.CodeToTokenEvent) msg.obj;
                        int type = event.loginType;
                        if (type == 2) {
                            eventTracker.reportEventDuration(getActivity(), "login_fail", "account_login_fail", 3L, event.errorCode);

                        } else if (type == 9) {
                            eventTracker.reportEventDuration(getActivity(), "login_fail", "authcode_login_fail", 3L, event.errorCode);

                        }
                        // Sent for every failed code exchange, whatever its loginType.
                        eventTracker.reportEventCode(getActivity(), "login_fail", "code_to_token_fail", event.errorCode);
                    }
                    if (msg.obj instanceof LoginController.TokenLoginResult) {
                        LoginController.TokenLoginResult event = (LoginController.TokenLoginResult) msg.obj;
                        int type = event.loginType;
                        if (type == 2) {
                            eventTracker.reportEventDuration(getActivity(), "login_fail", "account_login_fail", 4L, event.errorCode);
                        } else if (type == 9) {
                            eventTracker.reportEventDuration(getActivity(), "login_fail", "authcode_login_fail", 4L, event.errorCode);
                        }
                    }
                    presenter.resetCaptcha(captchaEvent);
                    // A failed captcha verification keeps the dialog open so the user can retry;
                    // other failures close it.
                    if (!(captchaEvent instanceof LoginController.CaptchaVerifyEvent)) {
                        dismissCaptcha();
                    }
                }
            }

        }

    }

    protected void dismissCaptcha() {
        if (captchaDialog != null) {
            captchaDialog.dismiss();
            captchaDialog = null;
        }
    }

    /**
     * Lets subclasses tell captcha replies apart from their own messages; it is true only when the
     * view is valid, the fragment is attached and the payload is a CaptchaEvent.
     */
    protected final boolean isCaptchaMessage(Message message) {
        return isViewValid() && getActivity() != null && message != null && message.obj instanceof LoginController.CaptchaEvent;
    }

    /**
     * Called with the code the user typed in the captcha dialog and the dialog's callback
     * parameter; the subclass resubmits its request with them.
     */
    protected abstract void onCaptchaResult(String captchaCode, int callbackParam);

    private void onLoginSuccess(int loginType, UserInfo userInfo, int accountState) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (2 == loginType) {
            eventTracker.reportEventValue(activity, "login_success", "account_login_success");

        } else if (loginType == 9) {
            eventTracker.reportEventValue(activity, "login_success", "authcode_login_success");
        }

        // 数据落地
        SpipeData.instance().onUserInfoRefreshed(Message.obtain(handler, SpipeData.MSG_USER_INFO_OK, userInfo), false);

        // An accountState of 0 is passed to trackLogin as 1, and any other value as 0.
        SessionTracker.trackLogin(getActivity(), accountState == 0 ? 1 : 0);
        Intent intent = new Intent();
        // The cast gives the ternary the type Serializable, so either the boxed Long or the empty
        // string is stored through the Serializable putExtra overload.
        intent.putExtra("user_id", (userInfo == null ? "" : (Serializable) Long.valueOf(userInfo.userId)));
        intent.putExtra("login_id", (userInfo == null ? "" : userInfo.loginId));
        intent.putExtra("user_type", (userInfo == null ? "" : (Serializable) Integer.valueOf(userInfo.userType)));
        intent.putExtra("open_id", (userInfo == null ? "" : userInfo.openId));
        // The caller of the host activity receives RESULT_OK with the user_id, login_id, user_type
        // and open_id extras, and the activity then closes.
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    /**
     * Enlarges the view's touch target by adding each offset to its hit rectangle. Left and top
     * need negative values to grow outward. For example, a hit rect of (10,10,50,50) with -20,
     * -20, 20, 20 becomes (-10,-10,70,70). The work is posted so the rectangle is read after
     * layout, and the new delegate replaces any touch delegate the parent already had.
     */
    public static void expandTouchArea(final View view, final int leftRange, final int topRange, final int rightRange, final int bottomRange) {
        final View parentView = (View) view.getParent();
        if (parentView != null) {
            parentView.post(new Runnable() {
                @Override
                public void run() {
                    Rect bounds = new Rect();
                    view.getHitRect(bounds);
                    bounds.left += leftRange;
                    bounds.top += topRange;
                    bounds.right += rightRange;
                    bounds.bottom += bottomRange;

                    TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
                    parentView.setTouchDelegate(touchDelegate);
                }
            });
        }
    }

    protected String maskPhone(String mobile) {
        // Masks the middle four of eleven consecutive digits: "13812345678" becomes "138****5678".
        // Strings without such a run come back unchanged, and mobile must not be null.
        return mobile.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    /**
     * Shows the soft keyboard each time the view's focus changes, keeps any earlier focus
     * listener, and requests focus on the next frame. The guard makes repeat calls do nothing
     * until focusRequested is cleared.
     */
    protected void bindFocusShowKeyboard(final View view) {
        if (focusRequested) {
            return;
        }
        final View.OnFocusChangeListener previousListener = view.getOnFocusChangeListener();
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View focusedView, final boolean hasFocus) {
                focusedView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The post can run after the fragment is detached or its view destroyed,
                        // so both are checked before the keyboard is touched.
                        if (getActivity() == null || !isViewValid()) {
                            return;
                        }
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
                if (previousListener != null) {
                    previousListener.onFocusChange(focusedView, hasFocus);
                }
            }
        });
        view.post(new Runnable() {
            @Override
            public void run() {
                view.requestFocus();
            }
        });
        focusRequested = true;
    }

    /**
     * Creates the dialog on first use and shows it if it is hidden; the custom layout is applied
     * after show. Any error is swallowed, so callers may get null or a dialog that is not showing.
     */
    protected ProgressDialog getLoadingDialog() {
        try {
            if (loadingDialog == null) {
                loadingDialog = AppUtil.createProgressDialog(getActivity(), ArticleSdk.getInstance().isNightMode());
                loadingDialog.setCanceledOnTouchOutside(false);

            }

            if (!loadingDialog.isShowing()) {
                loadingDialog.show();
                loadingDialog.setContentView(ResourceLookup.getInstance().getIdentifier("layout", "progress_dialog_layout"));
            }
        } catch (Throwable t) {
        }
        return loadingDialog;
    }

    protected void dismissLoading() {
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();

            }
        } catch (Throwable t) {

        }
    }

    protected abstract void onThemeChanged();

    protected abstract MobileActivity.PageInfo createPageInfo();

    /**
     * Returns the host MobileActivity's bindConfig, or null when hosted elsewhere.
     */
    protected MobileActivity.PageInfo getPrimaryPageInfo() {
        if (getActivity() != null && getActivity() instanceof MobileActivity) {
            return ((MobileActivity) getActivity()).bindConfig;
        }
        return null;
    }

    /**
     * Returns the host MobileActivity's loginConfig, or null when hosted elsewhere.
     */
    protected MobileActivity.PageInfo getSecondaryPageInfo() {
        if (getActivity() != null && getActivity() instanceof MobileActivity) {
            return ((MobileActivity) getActivity()).loginConfig;
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A set flag means this page was reached through showFragmentWithInfo, so focus handling
        // is allowed to bind again.
        pageInfo = createPageInfo();
        if (pageInfo != null && pageInfo.flag) {
            focusRequested = false;
        }
        // The presenter and handler are created here, so handleMsg and the subclass request code
        // depend on this having run.
        presenter = new LoginController(getActivity());
        handler = new MessageHandler(this);//主线程Hander
        // backView was found in onViewCreated, which runs before this in the fragment lifecycle.
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        hideKeyboard(backView);
                        getActivity().onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            rootView = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "root_view"));
            titleBar = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "title_bar"));
            titleView = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "title"));
            backView = view.findViewById(ResourceLookup.getInstance().getIdentifier("id", "back"));
        }

        // The customer text is filled only if a subclass has set customerTelView by the time this
        // runs and SpipeData has a non-empty number.
        if (customerTelView != null && !TextUtils.isEmpty(SpipeData.instance().getCustomerTel())) {
            customerTelView.setText(String.format("客服QQ号:%s", SpipeData.instance().getCustomerTel()));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // nightMode starts false, so the first resume restyles only when the SDK is in night mode;
        // after that it restyles whenever the mode has changed.
        boolean isNightMode = ArticleSdk.getInstance().isNightMode();
        if (nightMode != isNightMode) {
            nightMode = isNightMode;
            updateTheme();
        }
        // Clears the flag set by showFragmentWithInfo once this page is resumed.
        if (pageInfo != null) {
            pageInfo.flag = false;
        }

    }

    @Override
    public void onDestroyView() {
        // These are reset so the next onResume reapplies the night theme to the recreated views,
        // and so a new dialog is built for them; the old dialog is dismissed first.
        nightMode = false;
        dismissLoading();
        loadingDialog = null;
        super.onDestroyView();
    }

    /**
     * Swaps the root, title bar, title text and back icon to the resources that ThemeResolver
     * picks for the current mode, skipping any view not found, and then lets the subclass restyle
     * its own views.
     */
    private void updateTheme() {
        Resources res = getResources();
        if (rootView != null) {
            rootView.setBackgroundResource(ThemeResolver.resolve(ResourceLookup.getInstance().getIdentifier("color", "login_mask_bg"),
                    nightMode));
        }

        if (titleBar != null) {
            titleBar.setBackgroundResource(ThemeResolver.resolve(ResourceLookup.getInstance().getIdentifier("drawable", "bg_titlebar"),
                    nightMode));
        }
        if (titleView != null) {
            titleView.setTextColor(res.getColor(ThemeResolver.resolve(ResourceLookup.getInstance().getIdentifier("color", "title_text_color"),
                    nightMode)));
        }

        if (backView != null) {
            backView.setCompoundDrawablesWithIntrinsicBounds(ThemeResolver.resolve(ResourceLookup.getInstance().getIdentifier("drawable", "btn_back"),
                    nightMode),
                    0,
                    0,
                    0);
        }
        onThemeChanged();

    }

}
