/*
 * Runs the account server calls of the login screens on worker threads and reports each one as an
 * event object posted to a MessageHandler. Each public method builds name/value pairs and an event
 * subclass, then request adds device_id, signs, sends a POST or GET, fills the event through
 * readData and posts it. Password login, SMS login and bind-mobile replies store their session_id
 * in the shared sessionId field, and requestAuthorize sends that value on its next call. The
 * sessionKey from AuthorizeResult then goes to fetchToken, whose reply holds the account.
 */
package com.ss.union.login.sdk.app;

import android.content.Context;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.ss.union.login.sdk.ApiUrls;
import com.ss.union.login.sdk.LoginManager;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.network.Logger;
import com.ss.union.network.MessageHandler;
import com.ss.union.network.NetworkUtils;
import com.ss.union.network.RequestBuilder;
import com.ss.union.sdk.article.base.download.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Sends the login requests of the login screens. Each runs on a worker thread and posts its event
 * to the given handler: what 10 on success, 11 on failure.
 */
public class LoginController {
    private static final String TAG = "LoginController";
    /**
     * Cap in bytes on a reply body passed to NetworkUtils: 204800 bytes is 200 KiB.
     */
    private static final int MAX_LENGTH = 204800;
    /**
     * Messages carry the event as obj with one of these two what values.
     */
    private static final int MSG_OK = 10;
    private static final int MSG_ERROR = 11;

    private final Context context;
    // session_id of the last password, SMS or bind step, sent by requestAuthorize
    private volatile String sessionId = "";

    public LoginController(Context context) {
        // The application context is kept, so a controller held past a screen does not pin that
        // screen's activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The captcha is sent only when the user typed one; the event is tagged with scenario 2 for
     * the screens.
     */
    public void login(MessageHandler handler, String mobile, String password, String captcha) {
        List<BasicNameValuePair> params = pairs("mobile", mobile, "password", password);
        addCaptcha(params, captcha);
        PasswordLoginResult event = new PasswordLoginResult();
        event.scenario = 2;
        request(handler, ApiUrls.PASSWORD_LOGIN_URL, params, true, event);
    }

    /**
     * scenario is sent to the server and also kept on the event, so the reply tells which flow the
     * code was requested for.
     */
    public void sendSmsCode(MessageHandler handler, String mobile, String captcha, int scenario) {
        List<BasicNameValuePair> params = pairs("mobile", mobile, "scenario", String.valueOf(scenario));
        addCaptcha(params, captcha);
        SendCodeResult event = new SendCodeResult();
        event.scenario = scenario;
        request(handler, ApiUrls.SEND_SMS_CODE_URL, params, true, event);
    }

    public void loginBySms(MessageHandler handler, String mobile, String code) {
        // No captcha parameter here; a reply demanding one still fills event.captcha through
        // request.
        request(handler, ApiUrls.SMS_LOGIN_URL, pairs("mobile", mobile, "code", code), true, new SmsLoginResult());
    }

    public void requestAuthorize(MessageHandler handler, int loginType) {
        AuthorizeResult event = new AuthorizeResult();
        event.loginType = loginType;
        // Sends whatever sessionId holds now; it is "" until a password, SMS or bind step has
        // succeeded.
        request(handler, ApiUrls.AUTHORIZE_URL, pairs("session_id", sessionId, "login_type", String.valueOf(loginType)), true, event);
    }

    public void fetchToken(MessageHandler handler, int loginType, String sessionKey) {
        CodeToTokenEvent event = new CodeToTokenEvent();
        event.loginType = loginType;
        // The one-time key goes out under the name "code"; loginType is only echoed on the event.
        request(handler, ApiUrls.CODE_TO_TOKEN_URL, pairs("code", sessionKey), true, event);
    }

    public void loginWithToken(MessageHandler handler, long userId, int userType, String token, String openId, int loginType) {
        TokenLoginResult event = new TokenLoginResult();
        event.loginType = loginType;
        // Numeric ids are sent as decimal strings, e.g. userId 42 becomes "42".
        request(handler, ApiUrls.TOKEN_LOGIN_URL, pairs("user_id", String.valueOf(userId), "user_type", String.valueOf(userType),
                "access_token", token, "open_id", openId), true, event);
    }

    public void refreshCaptcha(MessageHandler handler, int scenario) {
        CaptchaVerifyEvent event = new CaptchaVerifyEvent();
        event.scenario = scenario;
        // On success the new captcha image lands in refreshedCaptcha, not in captcha.
        request(handler, ApiUrls.CAPTCHA_REFRESH_URL, pairs("scenario", String.valueOf(scenario)), true, event);
    }

    /**
     * Marks the event's captcha as handled, so it no longer asks for one.
     */
    public void resetCaptcha(CaptchaEvent event) {
        event.captcha = null;
    }

    public void checkDeviceBound(MessageHandler handler) {
        // The only GET call: isPost false makes request put the parameters on the URL through
        // RequestBuilder.
        request(handler, ApiUrls.VISITOR_BIND_URL, pairs(), false, new DeviceBindResult());
    }

    public void requestGuestAccount(MessageHandler handler) {
        // Sends no fields of its own, so the device_id added by request is the only identifying
        // value.
        request(handler, ApiUrls.GUEST_CREATE_URL, pairs(), true, new GuestAccountResult());
    }

    /**
     * On success SpipeData is refreshed with the account (message 1001) before the event arrives.
     */
    public void autoLogin(MessageHandler handler, int userType, String loginId) {
        SpipeData spipeData = SpipeData.instance();
        // open_id and access_token come from the account SpipeData holds when the call is made.
        request(handler, ApiUrls.AUTO_LOGIN_URL, pairs("login_id", loginId, "user_type", String.valueOf(userType),
                "open_id", spipeData.getOpenId(), "access_token", spipeData.getAccessToken()), true, new AutoLoginResult());
    }

    public void bindMobile(MessageHandler handler, String mobile, String code) {
        SpipeData spipeData = SpipeData.instance();
        // Uses the current account's credentials and uid type; the reply's session_id ends up in
        // sessionId through readData's last branch.
        request(handler, ApiUrls.BIND_MOBILE_URL, pairs("mobile", mobile, "code", code, "open_id", spipeData.getOpenId(),
                "access_token", spipeData.getAccessToken(), "user_type", String.valueOf(spipeData.getUidType())),
                true, new BindMobileEvent());
    }

    // name, value, name, value, ...
    private static List<BasicNameValuePair> pairs(String... nameValues) {
        // Needs an even count of strings; with an odd count nameValues[i + 1] is out of range. No
        // arguments give an empty list.
        List<BasicNameValuePair> params = new ArrayList<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
        }
        return params;
    }

    private static void addCaptcha(List<BasicNameValuePair> params, String captcha) {
        // Null or "" adds no captcha field at all.
        if (!TextUtils.isEmpty(captcha)) {
            params.add(new BasicNameValuePair("captcha", captcha));
        }
    }

    /**
     * Adds device_id and the signature, sends, fills the event from the reply's data and posts it.
     * A failure carries data.error_code and data.description, or the captcha the server asks for;
     * a thrown error carries AppUtil.classifyError's code.
     */
    private void request(final MessageHandler handler, final String url, final List<BasicNameValuePair> params,
                         final boolean isPost, final CaptchaEvent event) {
        // A new thread per call, so calls may overlap and their events arrive in the order they
        // finish.
        new Thread() {
            @Override
            public void run() {
                // Starts as failure, so every path that does not reach readData posts what 11.
                int what = MSG_ERROR;
                try {
                    // device_id is the ANDROID_ID setting and is added before signParams, so that
                    // call sees it among the parameters.
                    params.add(new BasicNameValuePair("device_id",
                            Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
                    LoginManager.getInstance().signParams(params, isPost);
                    String body;
                    if (isPost) {
                        body = NetworkUtils.postParams(MAX_LENGTH, url, params);
                    } else {
                        // GET: the parameters go onto the URL the builder makes.
                        RequestBuilder builder = new RequestBuilder(url);
                        builder.getParams().addAll(params);
                        body = NetworkUtils.fetchText(MAX_LENGTH, builder.build());
                    }
                    // A body that is not JSON throws and is classified in the catch below.
                    JSONObject json = new JSONObject(body);
                    JSONObject data = json.optJSONObject("data");
                    // Success needs both message "success" and a data object; "success" without
                    // data falls to the last branch as OP_ERROR_UNKNOWN.
                    if ("success".equals(json.optString("message")) && data != null) {
                        readData(event, data);
                        what = MSG_OK;
                    } else if (data != null) {
                        // A missing error_code becomes OP_ERROR_UNKNOWN.
                        event.errorCode = data.optInt("error_code", SpipeData.OP_ERROR_UNKNOWN);
                        // The null fallback keeps captcha null when the reply has none, so
                        // needCaptcha stays false.
                        event.captcha = data.optString("captcha", null);
                        // a captcha demand carries no message, so the screens open the dialog
                        if (!event.needCaptcha()) {
                            event.errorMessage = data.optString("description");
                        }
                    } else {
                        event.errorCode = SpipeData.OP_ERROR_UNKNOWN;
                    }
                } catch (Throwable t) {
                    Logger.d(TAG, url + " failed: " + t);
                    event.errorCode = AppUtil.classifyError(context, t);
                }
                // The refresh runnable is queued on the same handler before the event message, so
                // SpipeData holds the new account when the screen handles the event.
                if (what == MSG_OK && event instanceof AutoLoginResult) {
                    final UserInfo userInfo = ((AutoLoginResult) event).userInfo;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SpipeData.instance().onUserInfoRefreshed(Message.obtain(handler, SpipeData.MSG_USER_INFO_OK, userInfo), false);
                        }
                    });
                }
                // Posted on every path, success or failure, with the event as obj.
                Message.obtain(handler, what, event).sendToTarget();
            }
        }.start();
    }

    /**
     * Fills the event by its runtime class; each subclass extends CaptchaEvent directly, so the
     * branch order only matters for the last branch, which catches the remaining types.
     */
    private void readData(CaptchaEvent event, JSONObject data) {
        if (event instanceof SendCodeResult) {
            ((SendCodeResult) event).retryInterval = data.optInt("retry_time", 60);
        } else if (event instanceof CaptchaVerifyEvent) {
            ((CaptchaVerifyEvent) event).refreshedCaptcha = data.optString("captcha");
        } else if (event instanceof AuthorizeResult) {
            ((AuthorizeResult) event).sessionKey = data.optString("code");
        } else if (event instanceof CodeToTokenEvent) {
            ((CodeToTokenEvent) event).userInfo = readUser(data);
        } else if (event instanceof TokenLoginResult) {
            // Missing fields read as 0 or "" rather than failing.
            TokenLoginResult success = (TokenLoginResult) event;
            success.userId = data.optLong("user_id");
            success.openId = data.optString("open_id");
            success.loginId = data.optString("login_id");
            success.userType = data.optInt("user_type");
            success.accountState = data.optInt("account_state");
        } else if (event instanceof DeviceBindResult) {
            ((DeviceBindResult) event).bound = data.optInt("has_bound") == 1;
        } else if (event instanceof GuestAccountResult) {
            ((GuestAccountResult) event).userInfo = readUser(data);
        } else if (event instanceof AutoLoginResult) {
            ((AutoLoginResult) event).userInfo = readUser(data);
        } else {
            // password login, SMS login and bind answer with the session to authorize
            sessionId = data.optString("session_id");
        }
    }

    /**
     * Builds the account from a success reply; a missing user_type defaults to 12.
     */
    private static UserInfo readUser(JSONObject data) {
        UserInfo info = new UserInfo();
        info.userId = data.optLong("user_id");
        info.accessToken = data.optString("access_token");
        info.openId = data.optString("open_id");
        info.loginId = data.optString("login_id");
        info.userType = data.optInt("user_type", 12);
        // expires_in is in seconds and is made absolute in ms, e.g. 7200 at now T gives T +
        // 7,200,000. A missing value gives now, so the account counts as expired at once.
        info.expiredIn = System.currentTimeMillis() + data.optLong("expires_in") * 1000;
        return info;
    }

    /**
     * Base of every event. A failure may ask for a captcha, shown as the Base64 image in captcha.
     */
    public static class CaptchaEvent {
        /**
         * Stays 0 on success; on failure it holds the server code, OP_ERROR_UNKNOWN or the
         * classifyError code.
         */
        public int errorCode;
        /**
         * Set only from data.description when the failure did not demand a captcha.
         */
        public String errorMessage;
        public String captcha;
        /**
         * Set by login (2), sendSmsCode and refreshCaptcha; other events leave it 0.
         */
        public int scenario;

        /**
         * Also read inside request, where a captcha demand suppresses the error text.
         */
        public boolean needCaptcha() {
            return !TextUtils.isEmpty(captcha);
        }
    }

    /**
     * Password login.
     */
    public static class PasswordLoginResult extends CaptchaEvent {
    }

    /**
     * Carries nothing of its own; a successful reply only updates sessionId.
     */
    public static class SmsLoginResult extends CaptchaEvent {
    }

    public static class SendCodeResult extends CaptchaEvent {
        // seconds until the code may be sent again
        public int retryInterval;
    }

    public static class CaptchaVerifyEvent extends CaptchaEvent {
        /**
         * The captcha image from a successful refresh, kept apart from captcha, which holds a
         * failure's demand.
         */
        public String refreshedCaptcha;
    }

    /**
     * Authorization of a login session; sessionKey is the one-time code for fetchToken.
     */
    public static class AuthorizeResult extends CaptchaEvent {
        /**
         * Echoed from the request and never read from the reply.
         */
        public int loginType;
        public String sessionKey;
    }

    public static class CodeToTokenEvent extends CaptchaEvent {
        public int loginType;
        /**
         * Filled by readUser from the reply's data.
         */
        public UserInfo userInfo;
    }

    /**
     * Login with a token. accountState 0 means a new account.
     */
    public static class TokenLoginResult extends CaptchaEvent {
        public long userId;
        public String openId;
        public String loginId;
        public int userType;
        public int accountState;
        /**
         * Echoed from the request; the other fields come from the reply.
         */
        public int loginType;
    }

    /**
     * A successful reply stores session_id for the next requestAuthorize.
     */
    public static class BindMobileEvent extends CaptchaEvent {
    }

    public static class DeviceBindResult extends CaptchaEvent {
        /**
         * True only when has_bound is 1; a missing field gives false.
         */
        public boolean bound;
    }

    public static class GuestAccountResult extends CaptchaEvent {
        /**
         * Filled by readUser, with expiredIn made absolute.
         */
        public UserInfo userInfo;
    }

    public static class AutoLoginResult extends CaptchaEvent {
        /**
         * Also handed to SpipeData before the event is posted.
         */
        public UserInfo userInfo;
    }
}
