/*
 * Base login entry point that keeps one shared instance, set through setInstance, and reports
 * login and logout results to callers. login and loginWithCheck start MobileActivity flows and
 * store a single StatusCallback. The host forwards onActivityResult, which reads the login extras,
 * reports success or an exception, and then drops the callback. logout registers this object as a
 * SpipeData account listener, and onAccountResult removes it again before reporting through
 * LogoutCallback, with an optional toast. The class also signs request parameters with a timestamp
 * and a Base64 signature, and maps the NEWS and ESSAY SDK types to their string resource IDs.
 */
package com.ss.union.login.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.ss.union.network.Logger;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.StringUtils;
import com.ss.union.network.ToastUtil;
import com.ss.union.network.UrlUtil;
import com.ss.union.game.sdk.GameSdk;
import com.ss.union.login.sdk.activity.MobileActivity;
import com.ss.union.login.sdk.app.AccountListener;
import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.login.sdk.fragment.IdentityVerifyFragment;
import com.ss.union.sdk.SdkType;
import com.ss.union.sdk.article.base.BaseSdk;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.message.BasicNameValuePair;

public abstract class LoginManager extends BaseSdk implements AccountListener {

    /**
     * Receives identity verification outcomes from handleLoginCode; within this class the message
     * argument is always null.
     */
    public interface MessageCallback {
        public void onMessage(int errorCode, String message);
    }

    private WeakReference<Activity> activityRef = null;
    private StatusCallback statusCallback = null;
    private MessageCallback messageCallback;
    private static LoginManager instance;
    private WeakReference<ProgressDialog> progressDialog;
    private LogoutCallback logoutCallback;
    /**
     * Decides whether onAccountResult shows a toast for the logout it reports.
     */
    private boolean showToast;

    protected LoginManager(Context context, String clientKey) {
        super(context, clientKey, SdkType.NEWS);
    }

    protected LoginManager(Context context, String clientKey, SdkType type) {
        super(context, clientKey, type);
    }

    private void notifyCallback(int code) {
        if (messageCallback != null) {
            messageCallback.onMessage(code, null);
        }
    }

    /**
     * A null argument leaves the previously stored callback in place.
     */
    private void setStatusCallback(StatusCallback callback) {
        if (callback != null) {
            statusCallback = null;
            statusCallback = callback;
        }
    }

    public static void setInstance(LoginManager instance) {
        LoginManager.instance = instance;
    }

    /**
     * Consumes request code 8. A verified result shows a toast and notifies RESULT_VERIFIED, a
     * closed result notifies RESULT_CLOSED, and any other result code is dropped without notice.
     * It returns true for code 8 in every case, so onActivityResult stops there and the status
     * callback is kept; any other code returns false.
     */
    private boolean handleLoginCode(int requestCode, int resultCode) {
        if (requestCode == 8) {
            int errorCode;
            if (resultCode == IdentityVerifyFragment.RESULT_VERIFIED) {
                ToastUtil.show(contextRef.get(), "认证成功");
                errorCode = IdentityVerifyFragment.RESULT_VERIFIED;
            } else if (resultCode == IdentityVerifyFragment.RESULT_CLOSED) {
                errorCode = IdentityVerifyFragment.RESULT_CLOSED;
            } else {
                return true;
            }
            notifyCallback(errorCode);
            return true;
        }
        return false;
    }

    public static LoginManager getInstance() {
        return instance;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (handleLoginCode(requestCode, resultCode)) return;
        // A null result intent drops the pending status callback without notifying it.
        if (data == null) {
            statusCallback = null;
            return;
        }
        try {
            // When extras are missing, userId defaults to 0 and userType to -1, so a missing type
            // ends in the uid_type error branch.
            String loginId = data.getStringExtra("login_id");
            long userId = data.getLongExtra("user_id", 0L);
            int userType = data.getIntExtra("user_type", -1);
            final String openId = data.getStringExtra("open_id");
            if (TextUtils.isEmpty(openId)) {
                if (statusCallback != null) {
                    statusCallback.onException(new Exception("can't find the openID"));
                }
            } else {
                // Only user types 14 and 12 count as a successful login; the cardIDVerify step
                // runs only when a status callback is present.
                if (userType == 14 || userType == 12) {
                    if (statusCallback != null) {
                        if (!SpipeData.instance().needUserVerifyCardID()) {
                            SpipeData.instance().cardIDVerify();
                        }
                        statusCallback.onSuccess(loginId, userId, openId, userType);
                    }
                } else {
                    if (statusCallback != null) {
                        statusCallback.onException(new Exception("uid_type error"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path past the null check, exceptions included, so each later login
            // must pass its callback again.
            statusCallback = null;
        }
    }

    /**
     * 处理登出结果：1017 为登出成功，1018 为登出失败
     *
     * @param accountEvent 事件类型
     * @param success      行为是否成功
     * @param errorCode    大于 0 时作为提示文字的资源 id
     * @param bundle       附加信息
     */
    @Override
    public void onAccountResult(int accountEvent, boolean success, int errorCode, Map<String, String> bundle) {
        // logout adds this listener on every call; removing it first keeps each logout to a single
        // delivery.
        SpipeData.instance().removeAccountListener(this);
        dismissProgressDialog();
        try {
            switch (accountEvent) {
                case SpipeData.MSG_LOGOUT_ERROR: {
                    if (showToast) {
                        // A positive errorCode is used as the string resource for the toast;
                        // otherwise the default failure text is shown.
                        ToastUtil.show(contextRef.get(), errorCode > 0 ? errorCode : ResourceLookup.getInstance().getId("string", "ss_logout_fail_unknown"));
                    }
                    if (logoutCallback != null) {
                        // Both logout outcomes call onSuccess, so the caller tells them apart only
                        // by the success flag.
                        logoutCallback.onSuccess(success);
                    }

                    break;
                }
                case SpipeData.MSG_LOGOUT_OK: {
                    if (showToast) {
                        ToastUtil.show(contextRef.get(), errorCode > 0 ? errorCode : ResourceLookup.getInstance().getId("string", "ss_logout_success"));
                    }
                    if (logoutCallback != null) {
                        logoutCallback.onSuccess(success);
                    }

                    break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Always opens the change-account screen, whatever the login state; loginWithCheck picks the
     * screen instead.
     */
    public void login(Activity activity, int loginId, StatusCallback callback) {
        if (activity == null) return;
        activityRef = new WeakReference<>(activity);
        setStatusCallback(callback);
        MobileActivity.startChangeAccount(activity, loginId);
    }

    /**
     * The callback and toast flag are stored, and the listener registered, before logout starts,
     * so the result reaches onAccountResult with these settings.
     */
    public void logout(LogoutCallback callback, boolean showToast) {
        final SpipeData spipeData = SpipeData.instance();
        this.logoutCallback = callback;
        this.showToast = showToast;
        spipeData.addAccountListener(this);
        spipeData.logout();
    }

    protected void setMessageCallback(MessageCallback messageCallback) {
        this.messageCallback = messageCallback;
    }

    @Override
    protected void initStrings(SdkType type, Map<String, Integer> strings) {
        super.initStrings(type, strings);
        // The base entries are added first; a null type or map adds nothing more, and types other
        // than NEWS and ESSAY add nothing here.
        if (type == null) return;
        if (strings == null) return;
        switch (type) {
            case NEWS: {
                // Both branches fill the same eight keys and differ only in the resource name
                // prefix.
                strings.put("sdk_name", ResourceLookup.getInstance().getId("string", "news_sdk_name"));
                strings.put("user_agreement", ResourceLookup.getInstance().getId("string", "news_user_agreement"));
                strings.put("login_toutiao", ResourceLookup.getInstance().getId("string", "news_login_toutiao"));
                strings.put("user_agreement_title", ResourceLookup.getInstance().getId("string", "news_user_agreement_title"));
                strings.put("error_user_agreement_disagree", ResourceLookup.getInstance().getId("string", "news_error_user_agreement_disagree"));
                strings.put("login_frag_title", ResourceLookup.getInstance().getId("string", "news_login_frag_title"));
                strings.put("login_frag_desc", ResourceLookup.getInstance().getId("string", "news_login_frag_desc"));
                strings.put("bind_prompt2", ResourceLookup.getInstance().getId("string", "news_bind_prompt2"));
                break;
            }
            case ESSAY: {
                strings.put("sdk_name", ResourceLookup.getInstance().getId("string", "essay_sdk_name"));
                strings.put("user_agreement", ResourceLookup.getInstance().getId("string", "essay_user_agreement"));
                strings.put("login_toutiao", ResourceLookup.getInstance().getId("string", "essay_login_toutiao"));
                strings.put("user_agreement_title", ResourceLookup.getInstance().getId("string", "essay_user_agreement_title"));
                strings.put("error_user_agreement_disagree", ResourceLookup.getInstance().getId("string", "essay_error_user_agreement_disagree"));
                strings.put("login_frag_title", ResourceLookup.getInstance().getId("string", "essay_login_frag_title"));
                strings.put("login_frag_desc", ResourceLookup.getInstance().getId("string", "essay_login_frag_desc"));
                strings.put("bind_prompt2", ResourceLookup.getInstance().getId("string", "essay_bind_prompt2"));
                break;
            }
        }
    }

    @Override
    public void signParams(List<BasicNameValuePair> prepareParams, boolean logSdkLaunch) {
        super.signParams(prepareParams, logSdkLaunch);

        final String clientKey = getClientKey();

        if (StringUtils.isEmpty(clientKey)) return;

        try {
            long timestamp = System.currentTimeMillis();
            // TreeMap sorts the keys, so the string to sign always lists client_key, magic,
            // method, timestamp, version in that order. Example:
            // client_key=k&magic=…&method=get&timestamp=1000&version=3.
            Map<String, String> signParams = new TreeMap<>();
            // The method takes part only in the signed text and is not sent as a parameter: post
            // when the SDK launch is being logged, else get.
            String method = logSdkLaunch ? "post" : "get";
            signParams.put("client_key", getClientKey());
            signParams.put("timestamp", String.valueOf(timestamp));
            signParams.put("version", String.valueOf(GameSdk.getInstance().getVersion()));
            signParams.put("magic", "72f0296b");
            signParams.put("method", method);
            StringBuilder stringBuilder = new StringBuilder();
            // The counter keeps a trailing '&' off: with five entries, '&' follows only the first
            // four.
            int count = 0;
            for (Map.Entry entry : signParams.entrySet()) {
                stringBuilder.append(entry.getKey()).append("=").append(entry.getValue());
                count++;
                if (count != signParams.size()) {
                    stringBuilder.append("&");
                }
            }
            if (Logger.isDebug()) {
                Logger.d("AdsSdk", URLEncoder.encode(stringBuilder.toString(), "utf-8"));
            }
            // The whole joined string is URL-encoded before signing, so the signed text carries
            // %3D and %26 in place of '=' and '&'.
            String text = URLEncoder.encode(stringBuilder.toString(), "utf-8");
            if (Logger.isDebug()) {
                Logger.d("AdsSdk", text);
                Logger.d("AdsSdk", Base64.encodeToString(UrlUtil.sign(text, clientKey), Base64.DEFAULT));
            }
            // Base64.DEFAULT wraps its output and ends it with a newline; removing every '\n'
            // gives a single-line sign value.
            String base64 = Base64.encodeToString(UrlUtil.sign(text, clientKey), Base64.DEFAULT);
            base64 = base64.replace("\n", "");
            // The timestamp sent is the same value that was signed, because both come from one
            // variable.
            prepareParams.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
            prepareParams.add(new BasicNameValuePair("sign", base64));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a call_login event first, then opens the auto-code screen for a logged-in user and the
     * selection screen otherwise.
     */
    public void loginWithCheck(Activity activity, int loginId, StatusCallback callback) {
        if (activity == null) return;
        GameSdk.getInstance().onEvent("SDK_GAME", "call_login", 0L, 0L, true, null);
        final SpipeData spipeData = SpipeData.instance();
        activityRef = new WeakReference<>(activity);
        setStatusCallback(callback);
        if (spipeData.isLogin()) {
            MobileActivity.startAutoCode(activity, loginId);
        } else {
            MobileActivity.startSelect(activity, loginId);
        }
    }

    @Override
    protected void initContext(Context context) {
        // SpipeData must be initialised before SpipeData.instance() is used on the next lines.
        super.initContext(context);
        SpipeData.init(context);
        SpipeData.instance().queryCustomerTel();
        // Loads stored account data for the open ID of the last login.
        SpipeData.instance().loadData(context, SpipeData.instance().getLastLoginOpenId(context));

    }

    protected void dismissProgressDialog() {
        try {
            // The weak reference may already be cleared, so the dialog is dismissed only when it
            // still exists and is showing; any failure is ignored.
            if (progressDialog != null && progressDialog.get() != null && progressDialog.get().isShowing()) {
                progressDialog.get().dismiss();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * 判断是否已经登入
     */
    public boolean isLoggedIn() {
        // Login state is taken directly from SpipeData, not from anything this class stores.
        return SpipeData.instance().isLogin();
    }

}
