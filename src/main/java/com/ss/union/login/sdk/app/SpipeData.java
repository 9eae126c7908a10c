/*
 * Keeps the signed-in account's state for a login SDK in one process-wide object, mirrored into
 * SharedPreferences files named "<openId>_com.ss.spipe_setting" plus a shared file listing the
 * open ids that have logged in. init must run once before instance is used. loadData fills the
 * fields from one account's file, onUserInfoRefreshed merges fresh server user info into them, and
 * saveData writes everything back when something changed. Network requests run on new threads and
 * post their results as messages to a main-looper handler, whose handleMsg updates fields or prefs
 * and then tells account, user-update or visitor-bind listeners.
 */
package com.ss.union.login.sdk.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ss.union.login.sdk.ApiUrls;
import com.ss.union.login.sdk.model.Platform;
import com.ss.union.login.sdk.model.UserInfo;
import com.ss.union.network.EditorCommitter;
import com.ss.union.network.ListenerList;
import com.ss.union.network.Logger;
import com.ss.union.network.MessageHandler;
import com.ss.union.network.NetworkUtils;
import com.ss.union.network.RequestBuilder;
import com.ss.union.network.ResourceLookup;
import com.ss.union.network.StringUtils;
import com.ss.union.sdk.article.base.download.AppUtil;
import com.ss.union.sdk.common.account.CurrentAccount;
import com.ss.union.sdk.pay.SSPayManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MessageCallback so results posted to mHandler by this class's worker threads reach
 * handleMsg on the main thread, where all listener callbacks for those results run.
 */
public class SpipeData implements MessageHandler.MessageCallback {

    public static final String TAG = "snssdk";

    private static final String PKG_NAME = "com.ss.spipe";

    /**
     * Used as a suffix: each account's settings live in "<openId>_" plus this name, and an empty
     * open id selects this file name alone.
     */
    public static final String SETTING_SP = "com.ss.spipe_setting";
    /**
     * Shared across accounts; it holds the set of known open ids and the last one that logged in.
     */
    private static final String USERS_SP = "com.ss.spipe_user";

    /**
     * Only read by loadData so the value can be moved into the WebView cookie store; both the
     * cookie sync and saveData remove it from the file afterwards.
     */
    private static final String KEY_SESSION = "session";

    public static final String PLAT_NAME_MOBILE = "mobile";
    private static final String PLAT_NAME_QZONE = "qzone_sns";


    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_UID_TYPE = "uid_type";
    public static final String KEY_MOBILE = "mobile";
    private static final String KEY_EXPIRED_IN = "expired_in";

    private static final String KEY_IS_LOGIN = "is_login";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_SELECTED_PLATFORMS = "platforms";
    private static final String KEY_PUBLISH_SELECTED_PLATFORMS = "publish_selected_platforms";
    private static final String KEY_SHOWED_PLATFORMS = "showed_platforms";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_GENDER = "user_gender";
    private static final String KEY_SCREEN_NAME = "screen_name";
    private static final String KEY_USER_VERIFIED = "user_verified";
    private static final String KEY_USER_NEED_VERIFY = "need_verify";
    private static final String KEY_AVATAR_URL = "avatar_url";
    private static final String KEY_USER_DESCRIPTION = "user_description";
    private static final String KEY_USER_SCORE = "user_score";
    private static final String KEY_EXPIRE_PLATFORMS = "expire_platforms";
    private static final String KEY_PGC_MEDIAID = "pgc_mediaid";
    private static final String KEY_PGC_AVATAR_URL = "pgc_avatar_url";
    private static final String KEY_PGC_NAME = "pgc_name";
    private static final String KEY_APP_USER_KEY = "user_key";
    private static final String KEY_LOGIN_UID_SET = "login_users";
    private static final String KEY_LAST_LOGIN_UID = "last_uid";
    private static final String KEY_TOKEN_LOGIN_ID = "login_id";
    private static final String KEY_USER_PAY_TYPE = "user_pay_type";
    private static final String KEY_UPLOAD_AUTHORIZATION = "upload_authorization";
    private static final String KEY_GAME_ID = "game_id";
    private static final String KEY_OPEN_ID = "open_id";

    /**
     * Receives logout, refresh, user-info and user-check results through notifyAccountListeners;
     * null entries are skipped when notifying.
     */
    private ListenerList<AccountListener> mListeners;

    private static SpipeData mInstance;

    private final Context mContext;
    /**
     * Holds only Platform.DEFAULT; its bound flag is cleared on every loadData and set again from
     * the server profile in onUserInfoRefreshed.
     */
    private final Platform[] mAllPlatforms;
    /**
     * Created empty, so the selection, publish and showed loops in loadData and saveData run over
     * no platforms and write empty lists.
     */
    private final Platform[] mPlatforms;

    /**
     * Values in place until loadData or onUserInfoRefreshed runs; note that mUidType starts at -1
     * here but loadData falls back to 0 when the file has no entry.
     */
    private boolean mIsLogin = false;
    private String mUserName = "";
    private String mMobile = "";
    private String mScreenName = "";
    private String mUserDescription = "";
    private String mAvatarUrl;
    private int mUserScore = 0;
    private int mPayWay = 1;
    private long mUserId = DEFAULT_USER_ID;
    private String mAccessToken = "";
    private int mUidType = -1;
    private int mGender;
    private long mExpiredIn = 0;

    private long mPgcMediaId = 0;
    private String mPgcAvatarUrl = "";
    private String mPgcName = "";
    /**
     * Kept in memory only; filled when queryCustomerTel succeeds and never written to prefs.
     */
    private String mCustomerTel = "";
    private String mLoginId = "";
    private String mAppUserKey = "";
    private String mUploadAuthorization = "";
    private String mGameId = "";
    private String mOpenId = "";

    /**
     * Absolute endpoint addresses, built by joining a fixed host with a path in api().
     */
    static final String SSO_CALLBACK_URL = api("/2/auth/sso_callback/v2/");

    static final String USER_INFO_URL = api("/2/user/info/");
    static final String USER_UPDATE_URL = api("/2/user/update/v2/");
    static final String MODIFY_GENDER_URL = buildModifyGenderUrl();
    static final String ACCOUNT_UPLOAD_AVATAR = api("/2/user/upload_photo/");


    /**
     * Values for Message.what, in pairs of success and error codes; handleMsg switches on them and
     * several are passed on to listeners as request ids.
     */
    static final int MSG_USER_INFO_ERROR = 1002;
    public static final int MSG_USER_INFO_OK = 1001;
    static final int MSG_USERNAME_OK = 1007;
    static final int MSG_USERNAME_ERROR = 1008;
    static final int MSG_DESC_ERROR = 1022;
    static final int MSG_DESC_OK = 1021;
    static final int MSG_AVATAR_OK = 1023;
    static final int MSG_AVATAR_ERROR = 1024;
    public static final int MSG_LOGOUT_OK = 1017;
    public static final int MSG_LOGOUT_ERROR = 1018;
    public static final int MSG_USER_CHECK_OK = 1053;
    public static final int MSG_USER_CHECK_ERROR = 1054;
    static final int MSG_MODIFY_GENDER_OK = 1036;
    static final int MSG_MODIFY_GENDER_ERROR = 1037;
    private static final int MSG_USER_CARD_ID_VERIFY_OK = 1055;
    private static final int MSG_USER_CARD_ID_VERIFY_ERROR = 1056;

    private static final int MSG_NOTIFY_ACCOUNT_REFRESH = 1000;
    private static final int MSG_VISITOR_BIND_SUCCESS = 1011;
    private static final int MSG_VISITOR_BIND_ERROR = 1012;
    private static final int MSG_QUERY_CUSTOMER_TEL_SUCCESS = 1013;
    private static final int MSG_QUERY_CUSTOMER_TEL_ERROR = 1014;

    private static final int MSG_QUERY_GAME_ID_SUCCESS = 1015;
    private static final int MSG_QUERY_GAME_ID_ERROR = 1016;

    /**
     * Compared against error codes from AppUtil.classifyError and from message arg1 values, to
     * pick a string resource or to decide whether the session must be dropped.
     */
    static final int OP_ERROR_UNKNOWN = 18;
    static final int OP_ERROR_NAME_EXISTED = 106;
    static final int OP_ERROR_NO_CONNECTION = 12;
    static final int OP_ERROR_SSL = 21;
    static final int OP_ERROR_SESSION_EXPIRE = 105;
    static final int OP_ERROR_CONNECT_SWITCH = 111;
    private static final int OP_ERROR_NETWORK_TIMEOUT = 14;
    private static final int OP_ERROR_NETWORK_ERROR = 15;
    private static final int OP_ERROR_SERVER_ERROR = 16;


    private static final int OP_USER_CHECK_FAIL = 114;
    private static final int OP_USER_CHECK_TOKEN_EXPIRE = 115;

    public static final long DEFAULT_USER_ID = -1;

    /**
     * Bound to the main looper in the constructor, so every message sent from a worker thread is
     * handled on the UI thread.
     */
    protected final MessageHandler mHandler;

    /**
     * Volatile because the card-verify request runs on its own thread while these flags are read
     * elsewhere.
     */
    private volatile boolean mUserVerified;
    private volatile boolean mNeedVerify;

    private VisitorBindListener mVisitorHasBindListener;
    private VisitorLoginListener mVisitorLoginListener;
    /**
     * Receives the result of username changes delivered through MSG_USERNAME_OK and
     * MSG_USERNAME_ERROR.
     */
    private ListenerList<UserUpdateListener> mUpdateListeners = new ListenerList<>();

    private static String api(String path) {
        return "https://isub.account-api.example" + path;
    }

    private static String buildModifyGenderUrl() {
        return "https://ib.account-api.example/2/essay/zone/modify_gender/";
    }

    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold on to
     * an Activity.
     */
    private SpipeData(Context context) {
        mContext = context.getApplicationContext();
        mListeners = new ListenerList<>();
        mAllPlatforms = new Platform[]{Platform.DEFAULT};
        mPlatforms = new Platform[]{};
        mHandler = new MessageHandler(Looper.getMainLooper(), this);
    }

    /**
     * Only the first call builds the instance; later calls keep it and ignore the new context. The
     * check is not synchronized, so the first call should happen on one thread during startup.
     */
    public static void init(Context context) {
        if (mInstance == null) {
            mInstance = new SpipeData(context);
        }
        if (Logger.isDebug()) {
            Logger.log("Process", " SpipeData = " + mInstance + " pid = " + android.os.Process.myPid());
        }
    }

    /**
     * Throws IllegalStateException rather than building lazily, so every caller depends on init
     * having run first.
     */
    public static SpipeData instance() {
        if (mInstance == null) {
            throw new IllegalStateException("SpipeData not inited");
        }
        return mInstance;
    }

    public void setOnVisitorHasBindListener(VisitorBindListener listener) {
        this.mVisitorHasBindListener = listener;
    }

    public synchronized void addAccountListener(AccountListener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeAccountListener(AccountListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Passes the request id through as given; for errors the code is usually a string resource id
     * chosen by the onXxxError helpers, not the raw error.
     */
    private void notifyAccountListeners(int requestId, boolean success, int errorCode, Map<String, String> data) {
        for (AccountListener listener : mListeners) {
            if (listener == null) {
                continue;
            }
            listener.onAccountResult(requestId, success, errorCode, data);
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * mExpiredIn is compared with the current time in milliseconds; with the default of 0, or
     * before any account is loaded, this returns true.
     */
    public boolean isExpired() {
        return mExpiredIn < System.currentTimeMillis();
    }


    /**
     * 保存updata的appuserkey  和upload 的  authorization 授权码
     */
    public void saveUploadSdk(String key, String authorization) {
        if (mContext == null) {
            return;
        }
        mAppUserKey = key;
        mUploadAuthorization = authorization;
        // The file is chosen by the current mOpenId, so the key and authorization are stored for
        // whichever account is loaded; with no open id they land in the shared settings file.
        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_APP_USER_KEY, key);
        editor.putString(KEY_UPLOAD_AUTHORIZATION, authorization);
        EditorCommitter.commit(editor);
    }

    /**
     * 读取指定openId下保存的用户信息
     ***/

    public void loadData(Context context, String openId) {
        Log.e(TAG, "loadData: " + openId);
        this.mOpenId = openId;
        // An empty open id returns here with every other field left as it was, but mOpenId has
        // already been set to empty.
        if (TextUtils.isEmpty(mOpenId)) {
            return;
        }
        SharedPreferences sp = getSharedPreferences(context, mOpenId, SETTING_SP);
        // Each field falls back to a default when the account file lacks the key, for example user
        // id -1 and an empty access token.
        mIsLogin = sp.getBoolean(KEY_IS_LOGIN, false);
        mAccessToken = sp.getString(KEY_ACCESS_TOKEN, "");
        mUidType = sp.getInt(KEY_UID_TYPE, 0);
        mExpiredIn = sp.getLong(KEY_EXPIRED_IN, 0);
        mUserId = sp.getLong(KEY_USER_ID, DEFAULT_USER_ID);
        mUserName = sp.getString(KEY_USER_NAME, "");
        mMobile = sp.getString(KEY_MOBILE, "");
        mGender = sp.getInt(KEY_USER_GENDER, 0);
        mScreenName = sp.getString(KEY_SCREEN_NAME, "");
        mUserVerified = sp.getBoolean(KEY_USER_VERIFIED, false);
        mNeedVerify = sp.getBoolean(KEY_USER_NEED_VERIFY, false);
        mAvatarUrl = sp.getString(KEY_AVATAR_URL, "");
        mUserDescription = sp.getString(KEY_USER_DESCRIPTION, "");
        mUserScore = sp.getInt(KEY_USER_SCORE, 0);
        mLoginId = sp.getString(KEY_TOKEN_LOGIN_ID, "");
        // The pay type falls back to 2 here, while getUserPayWay reads the same key with a
        // fallback of 1.
        mPayWay = sp.getInt(KEY_USER_PAY_TYPE, 2);

        mAppUserKey = sp.getString(KEY_APP_USER_KEY, "");
        mUploadAuthorization = sp.getString(KEY_UPLOAD_AUTHORIZATION, "");
        mGameId = sp.getString(KEY_GAME_ID, "");
        // The open id stored inside the file replaces the one passed in, so an empty string
        // results when the file has no open_id entry.
        mOpenId = sp.getString(KEY_OPEN_ID, "");
        try {
            Map<String, String> map = new HashMap<>();
            // Both lists are comma-joined platform names as written by saveData; the expiry entry
            // is a JSON object mapping platform name to expiry time.
            String selectedPlatforms = sp.getString(KEY_SELECTED_PLATFORMS, null);
            String pubPlatforms = sp.getString(KEY_PUBLISH_SELECTED_PLATFORMS, null);
            String expirePlatforms = sp.getString(KEY_EXPIRE_PLATFORMS, null);
            JSONObject expireObj;
            if (!StringUtils.isEmpty(expirePlatforms)) {
                expireObj = new JSONObject(expirePlatforms);
            } else {
                expireObj = new JSONObject();
            }
            if (!StringUtils.isEmpty(selectedPlatforms)) {
                String[] platformNames = selectedPlatforms.split(",");
                if (platformNames.length > 0) {
                    for (String name : platformNames) {
                        map.put(name, name);
                    }
                    for (Platform platform : mPlatforms) {
                        if (map.containsKey(platform.name)) {
                            platform.selected = true;
                        }
                        // Expiry is only taken when the key exists and is not JSON null, so
                        // platforms absent from the object keep their current expiry.
                        if (!expireObj.isNull(platform.name))
                            platform.expireTime = expireObj.optLong(platform.name, -1);
                    }
                }
            }
            // The same map is reused for the publish list, so it must be cleared or names from the
            // first list would also mark publishSelected.
            map.clear();
            if (!StringUtils.isEmpty(pubPlatforms)) {
                String[] platformNames = pubPlatforms.split(",");
                if (platformNames.length > 0) {
                    for (String name : platformNames) {
                        map.put(name, name);
                    }
                    for (Platform platform : mPlatforms) {
                        if (map.containsKey(platform.name)) {
                            platform.publishSelected = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, "load selection exception: " + e);
        }
        try {
            Map<String, String> map = new HashMap<String, String>();
            String showedPlatforms = sp.getString(KEY_SHOWED_PLATFORMS, null);
            if (!StringUtils.isEmpty(showedPlatforms)) {
                String[] platformNames = showedPlatforms.split(",");
                if (platformNames.length > 0) {
                    for (String name : platformNames) {
                        // Only the keys matter here; the map is used as a set of names, so null
                        // values are fine.
                        map.put(name, null);
                    }
                    for (Platform platform : mPlatforms) {
                        if (map.containsKey(platform.name)) {
                            platform.showed = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, "load showed platform exception: " + e);
        }
        // Bindings are not trusted from disk; they are cleared here and set again from the server
        // profile in onUserInfoRefreshed.
        for (Platform platform : mAllPlatforms) {
            platform.bound = false;
        }

        String session = sp.getString(KEY_SESSION, null);
        Logger.log(TAG, "loadSession, has session: " + !StringUtils.isEmpty(session));
        // A leftover session value is turned into a cookie and removed from the file, so this
        // happens at most once per stored value.
        syncCookieAndRemoveFromSp(sp, session);
        // Publishes the loaded user type and open id so other components see the account that was
        // just read.
        if (!TextUtils.isEmpty(mOpenId)) {
            CurrentAccount.update(mUidType, mOpenId);
        }
    }

    //登录时调用，记录 openId
    public void saveHasLoginUser(Context context, String openId) {
        Log.e(TAG, "saveHasLoginUser: " + openId);
        // A non-empty id is added to the stored set and recorded as the last login; an empty id
        // only overwrites the last-login entry.
        if (!TextUtils.isEmpty(openId)) {
            SharedPreferences userIdSp = getSharedPreferences(context, "", USERS_SP);
            SharedPreferences.Editor userIdEditor = userIdSp.edit();
            userIdEditor.putString(KEY_LAST_LOGIN_UID, openId);
            Set<String> set = userIdSp.getStringSet(KEY_LOGIN_UID_SET, new HashSet<String>());
            set.add(openId);
            // Editor.clear is applied before the puts when the edit is written, regardless of call
            // order, so the last-login id put above survives and the file ends up holding exactly
            // that id and the updated set.
            userIdEditor.clear();
            userIdEditor.putStringSet(KEY_LOGIN_UID_SET, set);
            userIdEditor.apply();
        } else {
            // The set of known ids is left untouched here; only the last-login entry is replaced,
            // with the empty value.
            SharedPreferences.Editor editor = getSharedPreferences(context, "", USERS_SP).edit();
            editor.putString(KEY_LAST_LOGIN_UID, openId);
            editor.apply();
        }
    }

    //退出登录调用
    public void invalidateSession() {
        // This runs only while logged in, so repeated logout results do nothing. CurrentAccount is
        // told first so other components see the signed-out state before prefs are written. The
        // user's own file is picked before mOpenId is blanked; only its login flag and token are
        // reset, so the account keeps what change account lists.
        if (mIsLogin) {
            SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
            mIsLogin = false;
            mAccessToken = "";
            mUidType = 0;
            mOpenId = "";
            CurrentAccount.update(mUidType, mOpenId);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(KEY_IS_LOGIN, false);
            editor.putString(KEY_ACCESS_TOKEN, "");
            editor.apply();
        }
    }

    public void invalidateSession(String openId) {
        // Removes every key in that account's file, not just the login flag; an empty open id
        // would clear the shared settings file instead.
        SharedPreferences sp = getSharedPreferences(mContext, openId, SETTING_SP);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
    }

    /***
     * 登录成功调用，保存当前openId下的登录状态
     * @param openId 为空时只更新内存中的状态
     * @param isLogin
     */
    public void saveLoginStatus(Context context, String openId, boolean isLogin) {
        this.mIsLogin = isLogin;
        if (!TextUtils.isEmpty(openId)) {
            SharedPreferences sp = getSharedPreferences(context, openId, SETTING_SP);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(KEY_IS_LOGIN, isLogin);
            editor.apply();
        }

    }

    /**
     * handleMsg stores true here when the server reports has_verified as 0, so a true value means
     * verification is still outstanding.
     */
    public void saveUserVerifyCardID(boolean verify) {

        if (mContext == null) {
            return;
        }
        // The field is kept in step, since saveData writes it back over the stored flag.
        mUserVerified = verify;
        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_USER_VERIFIED, verify);
        EditorCommitter.commit(editor);
    }

    /**
     * Only the file is written; mNeedVerify is not updated, and saveData does not write this key,
     * so the stored value is not overwritten later.
     */
    public void saveUserNeedVerifyCardID(boolean needVerifyCardID) {

        if (mContext == null) {
            return;
        }
        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_USER_NEED_VERIFY, needVerifyCardID);
        EditorCommitter.commit(editor);
    }

    /**
     * Reads the stored flag written by saveUserVerifyCardID, so it returns true while verification
     * is outstanding and also when nothing has been stored yet.
     */
    public boolean needUserVerifyCardID() {

        if (mContext == null) {
            return false;
        }
        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        return sp.getBoolean(KEY_USER_VERIFIED, true);
    }

    /**
     * Returns the need_verify flag saved by the card-verify response, false when nothing is
     * stored.
     */
    public boolean needUserMustVerifyCardID() {

        if (mContext == null) {
            return false;
        }
        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        return sp.getBoolean(KEY_USER_NEED_VERIFY, false);
    }

    /**
     * Updates memory and the current account's file together; only the game-id error path in
     * handleMsg calls it, with an empty value.
     */
    private void saveGameId(String gameId) {

        if (mContext == null) {
            return;
        }
        mGameId = gameId;
        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_GAME_ID, gameId);
        EditorCommitter.commit(editor);
    }

    public String getMobile() {
        return mMobile;
    }

    /**
     * Written with apply, so the disk write happens in the background while the field is updated
     * at once.
     */
    public void saveUserPayWay(int payway) {

        if (mContext == null) {
            return;
        }
        mPayWay = payway;
        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(KEY_USER_PAY_TYPE, payway);
        editor.apply();
    }

    public String getLoginId() {
        return mLoginId;
    }

    public String getGameId() {
        return mGameId;
    }

    public String getOpenId() {
        return mOpenId;
    }

    /**
     * Serialises the platform state and all account fields into the current account's file, and
     * records mOpenId as a logged-in user first.
     */
    private void saveData(Context context) {
        StringBuilder sb = new StringBuilder();
        boolean firstItem = true;
        // Only platforms that are both bound and selected are listed; for bound selected platforms
        // "a" and "b" the result is "a,b", with no trailing comma.
        for (Platform platform : mPlatforms) {
            if (platform.bound && platform.selected) {
                if (!firstItem) {
                    sb.append(",");
                }
                sb.append(platform.name);
                firstItem = false;
            }
        }
        String selectedPlats = sb.toString();

        sb = new StringBuilder();
        firstItem = true;
        for (Platform platform : mPlatforms) {
            if (platform.bound && platform.publishSelected) {
                if (!firstItem) {
                    sb.append(",");
                }
                sb.append(platform.name);
                firstItem = false;
            }
        }
        String pubPlats = sb.toString();

        sb = new StringBuilder();
        firstItem = true;
        for (Platform platform : mPlatforms) {
            // Showed platforms are listed whether or not they are bound.
            if (platform.showed) {
                if (!firstItem) {
                    sb.append(",");
                }
                sb.append(platform.name);
                firstItem = false;
            }
        }
        String showedPlats = sb.toString();

        // Only positive expiry times are written, so the -1 set for bound platforms in
        // onUserInfoRefreshed leaves them out of this object.
        JSONObject expireObj = new JSONObject();
        for (Platform platform : mPlatforms) {
            if (platform.expireTime > 0) {
                try {
                    expireObj.put(platform.name, platform.expireTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Runs before the settings write so the open id appears in the shared list of users; with
        // an empty mOpenId it only records an empty last-login id.
        saveHasLoginUser(context, mOpenId);
        SharedPreferences sp = getSharedPreferences(context, mOpenId, SETTING_SP);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_SELECTED_PLATFORMS, selectedPlats);
        editor.putString(KEY_PUBLISH_SELECTED_PLATFORMS, pubPlats);
        editor.putString(KEY_EXPIRE_PLATFORMS, expireObj.toString());
        editor.putString(KEY_SHOWED_PLATFORMS, showedPlats);
        // Any old session value is dropped, since it has already been moved into the cookie store
        // by loadData.
        editor.remove(KEY_SESSION);
        editor.putBoolean(KEY_IS_LOGIN, mIsLogin);
        editor.putLong(KEY_USER_ID, mUserId);
        editor.putString(KEY_ACCESS_TOKEN, mAccessToken);
        editor.putInt(KEY_UID_TYPE, mUidType);
        editor.putInt(KEY_USER_PAY_TYPE, mPayWay);
        editor.putLong(KEY_EXPIRED_IN, mExpiredIn);
        editor.putString(KEY_USER_NAME, mUserName);
        editor.putString(KEY_OPEN_ID, mOpenId);
        editor.putString(KEY_MOBILE, mMobile);
        editor.putInt(KEY_USER_GENDER, mGender);
        editor.putString(KEY_TOKEN_LOGIN_ID, mLoginId);
        editor.putString(KEY_SCREEN_NAME, mScreenName);
        // Writes the in-memory flag back, which is why saveUserVerifyCardID and
        // onUserInfoRefreshed keep mUserVerified in step with the file.
        editor.putBoolean(KEY_USER_VERIFIED, mUserVerified);
        editor.putString(KEY_AVATAR_URL, mAvatarUrl);
        editor.putString(KEY_USER_DESCRIPTION, mUserDescription);
        editor.putInt(KEY_USER_SCORE, mUserScore);
        editor.putLong(KEY_PGC_MEDIAID, mPgcMediaId);
        editor.putString(KEY_PGC_AVATAR_URL, mPgcAvatarUrl);
        editor.putString(KEY_PGC_NAME, mPgcName);
        editor.apply();
    }

    /**
     * Because the clear is applied first, the stored last-login id is removed and only the given
     * set remains in the shared users file.
     */
    public void refreshUserIDs(Set<String> openIds) {
        if (mContext == null) {
            return;
        }
        Log.e(TAG, "refreshUserIDs: " + openIds);
        SharedPreferences.Editor editor = getSharedPreferences(mContext, "", USERS_SP).edit();
        editor.clear();
        editor.putStringSet(KEY_LOGIN_UID_SET, openIds);
        editor.apply();
    }

    /**
     * Returns the set read from the shared users file, or an empty set when nothing is stored.
     */
    public Set<String> getUserIDs() {
        if (mContext == null) {
            return Collections.emptySet();
        }
        SharedPreferences sp = getSharedPreferences(mContext, "", USERS_SP);
        return sp.getStringSet(KEY_LOGIN_UID_SET, new HashSet<String>());
    }

    /**
     * The request runs on a new thread; its outcome returns through mHandler, where MSG_LOGOUT_OK
     * ends the session before listeners are told.
     */
    public void logout() {
        new Thread() {
            @Override
            public void run() {
                doLogout();
            }
        }.start();
    }

    /**
     * The error code starts as OP_ERROR_UNKNOWN, so a response that parses but does not report
     * "success" is also reported as unknown.
     */
    private void doLogout() {
        int errorCode = OP_ERROR_UNKNOWN;
        try {
            RequestBuilder url = new RequestBuilder(ApiUrls.LOGOUT_URL);
            ArrayList<BasicNameValuePair> parameters = new ArrayList<>();
            // The login id from the last refresh is sent only when present, so the request can
            // also go out with no parameters.
            if (!TextUtils.isEmpty(mLoginId)) {
                parameters.add(new BasicNameValuePair("login_id", mLoginId));
            }
            String result = NetworkUtils.postParams(1024, url.toString(), parameters);
            // Success needs a non-empty body whose JSON "message" is exactly "success"; a missing
            // field throws JSONException and is classified below.
            if (!StringUtils.isEmpty(result) && "success".equals(new JSONObject(result).getString("message"))) {
                mHandler.sendEmptyMessage(MSG_LOGOUT_OK);
                return;
            }
        } catch (Throwable t) {
            // Any failure, including a JSON parse error, is turned into one of the OP_ERROR codes
            // by AppUtil.classifyError before being sent.
            errorCode = AppUtil.classifyError(mContext, t);
        }
        Message message = mHandler.obtainMessage(MSG_LOGOUT_ERROR);
        message.arg1 = errorCode;
        mHandler.sendMessage(message);
    }

    public boolean isLogin() {
        return mIsLogin;
    }

    /**
     * Never returns null, so callers can use the result directly in requests.
     */
    public String getAccessToken() {
        if (mAccessToken == null) {
            return "";
        }
        return mAccessToken;
    }

    public long getUserId() {
        return mUserId;
    }

    public String getUploadAuthorization() {
        return mUploadAuthorization;
    }

    public String getAppUserKey() {
        return mAppUserKey;
    }

    /**
     * User type 14 marks a visitor account; onUserInfoRefreshed also sets a visitor placeholder
     * mobile for that type.
     */
    public boolean isVisitorLogin() {
        return 14 == mUidType;
    }


    @Override
    public void handleMsg(Message message) {
        // Runs on the main thread; each case applies one worker result to fields, prefs or
        // listeners.
        switch (message.what) {
            case MSG_USERNAME_OK:
                if (message.obj instanceof String) {
                    // A changed username replaces both the username and the screen name in memory;
                    // nothing is saved to prefs here.
                    mUserName = mScreenName = (String) message.obj;
                }
                notifyUserUpdateListeners(true, 0, null);
                break;
            case MSG_USERNAME_ERROR: {
                String msg = null;
                if (message.obj instanceof String) {
                    msg = (String) message.obj;
                }
                notifyUserUpdateListeners(false, message.arg1, msg);
            }
            break;
            case MSG_USER_INFO_ERROR: {
                handleUserInfoError(message);
            }
            break;
            case MSG_USER_CARD_ID_VERIFY_OK: {
                // Missing fields default so that an empty response stores "not verified" and "must
                // verify": has_verified 0 stores true, need_verify 1 stores true. For
                // {"has_verified":1,"need_verify":0} both stored flags become false.
                JSONObject obj = (JSONObject) message.obj;
                int hasVerified = obj.optInt("has_verified", 0);
                int needVerify = obj.optInt("need_verify", 1);
                saveUserVerifyCardID(0 == hasVerified);
                saveUserNeedVerifyCardID(1 == needVerify);
            }
            break;
            case MSG_QUERY_CUSTOMER_TEL_ERROR:
                break;
            case MSG_QUERY_CUSTOMER_TEL_SUCCESS:

                // Only reached with a non-empty tel, since queryCustomerTel sets this code only
                // after checking the value.
                mCustomerTel = (String) message.obj;
                break;
            case MSG_VISITOR_BIND_SUCCESS:
                if (mVisitorHasBindListener != null) {
                    // The bind state comes through arg1; the listener receives true only when
                    // has_bound was 1.
                    mVisitorHasBindListener.onBindResult(message.arg1 == 1);
                }
                break;
            case MSG_VISITOR_BIND_ERROR:
                if (mVisitorHasBindListener != null) {
                    mVisitorHasBindListener.onBindError(message.arg1);
                }
                break;
            case MSG_QUERY_GAME_ID_SUCCESS:
                // A non-empty game_id in the data becomes the screen name and is saved; this break
                // leaves the switch so the reset below is skipped.
                if (message.obj instanceof JSONObject) {
                    JSONObject dataObj = (JSONObject) message.obj;
                    try {
                        String gameId = dataObj.optString("game_id", "");
                        if (!TextUtils.isEmpty(gameId)) {
                            mScreenName = gameId;
                            //需存储screenname
                            saveScreenName();
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached when the data is missing, not a JSON object, or has an empty game_id, so
                // the stored screen name is cleared.
                mScreenName = "";
                saveScreenName();
                break;
            case MSG_QUERY_GAME_ID_ERROR:
                // On failure the game id, not the screen name, is emptied and saved.
                mGameId = "";
                saveGameId(mGameId);
                break;
            case MSG_LOGOUT_OK:
                // The session is ended before listeners run, so they already see isLogin() as
                // false.
                invalidateSession();
                notifyAccountListeners(MSG_LOGOUT_OK, true, 0, null);
                break;
            case MSG_LOGOUT_ERROR:
                onLogoutError(message.arg1);
                break;
            case MSG_USER_CARD_ID_VERIFY_ERROR:
                break;
            case MSG_NOTIFY_ACCOUNT_REFRESH:
                // A positive arg1 is treated as an error code; zero or a negative value reports
                // success.
                if (message.arg1 > 0) {
                    notifyAccountListeners(MSG_NOTIFY_ACCOUNT_REFRESH, false, message.arg1, null);
                } else {
                    notifyAccountListeners(MSG_NOTIFY_ACCOUNT_REFRESH, true, 0, null);
                }
                break;
        }
    }

    /**
     * Maps the error code to a string resource id, which listeners receive in place of the raw
     * code.
     */
    private void onLogoutError(int error) {
        int msgRes;
        switch (error) {
            case OP_ERROR_NO_CONNECTION:
                msgRes = ResourceLookup.getInstance().getId("string", "ss_logout_fail_no_connection");
                break;
            case OP_ERROR_NETWORK_TIMEOUT:
                msgRes = ResourceLookup.getInstance().getId("string", "ss_logout_fail_network_timeout");
                break;
            case OP_ERROR_NETWORK_ERROR:
                msgRes = ResourceLookup.getInstance().getId("string", "ss_logout_fail_network_error");
                break;
            default:
                msgRes = ResourceLookup.getInstance().getId("string", "ss_logout_fail_unknown");
        }
        notifyAccountListeners(MSG_LOGOUT_ERROR, false, msgRes, null);
    }

    private void onUserCheckError(int error) {
        int msgRes;
        switch (error) {
            case OP_ERROR_NO_CONNECTION:
                msgRes = ResourceLookup.getInstance().getId("string", "ss_user_check_fail_no_connection");
                break;
            case OP_ERROR_NETWORK_TIMEOUT:
                msgRes = ResourceLookup.getInstance().getId("string", "ss_user_check_fail_network_timeout");
                break;
            case OP_ERROR_NETWORK_ERROR:
                msgRes = ResourceLookup.getInstance().getId("string", "ss_user_check_fail_network_error");
                break;
            // This code and OP_USER_CHECK_FAIL both end the local session before listeners hear
            // about it.
            case 10008:
                invalidateSession();
                msgRes = ResourceLookup.getInstance().getId("string", "ss_user_check_token_expire");
                break;
            case OP_USER_CHECK_FAIL:
                invalidateSession();
                msgRes = ResourceLookup.getInstance().getId("string", "ss_user_check_success");
                break;
            default:
                msgRes = ResourceLookup.getInstance().getId("string", "ss_user_check_fail_unknown");
        }
        // The raw error is passed along as "error_code", since the listener's code argument is a
        // resource id.
        HashMap<String, String> data = new HashMap<>();
        data.put("error_code", String.valueOf(error));
        notifyAccountListeners(MSG_USER_CHECK_ERROR, false, msgRes, data);
    }

    /**
     * Does nothing when no visitor-login listener is set; otherwise it reports failure with a
     * fixed Chinese message chosen by error code.
     */
    private void onVisitorLoginError(int error) {
        if (mVisitorLoginListener == null) {
            return;
        }
        switch (error) {
            case OP_ERROR_NETWORK_TIMEOUT:
                mVisitorLoginListener.onLoginResult(false, null, OP_ERROR_NETWORK_TIMEOUT, "网络连接超时");
                break;
            case OP_ERROR_SERVER_ERROR:
                mVisitorLoginListener.onLoginResult(false, null, OP_ERROR_SERVER_ERROR, "返回数据为空");
                break;
            default:
                mVisitorLoginListener.onLoginResult(false, null, error, "服务器内部错误");
        }
    }

    /**
     * Starts from the unknown-failure string, so codes without a case, such as
     * OP_ERROR_SERVER_ERROR, keep that message.
     */
    private void handleUserInfoError(Message message) {
        int msgRes = ResourceLookup.getInstance().getId("string", "ss_states_fail_unknown");
        switch (message.arg1) {
            case OP_ERROR_UNKNOWN:
                msgRes = ResourceLookup.getInstance().getId("string", "ss_states_fail_unknown");
                break;
            case OP_ERROR_NO_CONNECTION:
                msgRes = ResourceLookup.getInstance().getId("string", "ss_states_fail_no_connection");
                break;
            case OP_ERROR_SESSION_EXPIRE:
                msgRes = ResourceLookup.getInstance().getId("string", "ss_states_fail_session_expire");
                // An expired session also logs the account out locally before listeners are told.
                invalidateSession();
                break;
            case OP_ERROR_CONNECT_SWITCH:
                msgRes = ResourceLookup.getInstance().getId("string", "ss_states_fail_bind_account");
                break;
            case OP_ERROR_NETWORK_TIMEOUT:
                msgRes = ResourceLookup.getInstance().getId("string", "ss_states_fail_network_timeout");
                break;
            case OP_ERROR_NETWORK_ERROR:
                msgRes = ResourceLookup.getInstance().getId("string", "ss_states_fail_network_error");
                break;
        }
        // The original message code is passed through as the request id, so listeners see
        // MSG_USER_INFO_ERROR.
        notifyAccountListeners(message.what, false, msgRes, null);
    }

    /**
     * Saves the screen name into the current account's file; it is written with EditorCommitter
     * rather than through saveData.
     */
    private void saveScreenName() {

        if (mContext == null) {
            return;
        }
        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);

        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_SCREEN_NAME, mScreenName);
        // The user id is stored only when positive, so the default of -1 never overwrites a saved
        // id.
        if (mUserId > 0) {
            editor.putLong(KEY_USER_ID, mUserId);
        }
        EditorCommitter.commit(editor);
    }

    //===========================查询客服电话============================================
    public String getCustomerTel() {
        return mCustomerTel;
    }

    /**
     * Returns an empty string on any exception, which queryCustomerTel treats as a failed query.
     */
    private String fetchCustomerTel() {
        RequestBuilder url = new RequestBuilder(ApiUrls.CUSTOMER_TEL_URL);
        try {
            return NetworkUtils.fetchText(1024 * 200, url.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Fetches the support phone number on a new thread and hands it to handleMsg, which keeps it
     * in mCustomerTel.
     */
    public void queryCustomerTel() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Message message = new Message();
                try {
                    String ret = fetchCustomerTel();
                    if (TextUtils.isEmpty(ret)) {
                        message.what = MSG_QUERY_CUSTOMER_TEL_ERROR;
                        return;
                    }
                    JSONObject json = new JSONObject(ret);
                    String msg = json.optString("message");
                    //data .service_tel
                    String tel;
                    // The number is read from data.service_tel and only used when the response
                    // message is "success" and the number is non-empty.
                    if ("success".equals(msg)) {
                        JSONObject data = json.optJSONObject("data");
                        tel = data.optString("service_tel");
                        if (!TextUtils.isEmpty(tel)) {
                            message.what = MSG_QUERY_CUSTOMER_TEL_SUCCESS;
                            message.obj = tel;
                        }
                    }
                } catch (Exception e) {
                    message.what = MSG_QUERY_CUSTOMER_TEL_ERROR;
                }
                mHandler.sendMessage(message);
            }
        };
        new Thread(thread).start();
    }
    //=======================end=====================================================

    public String getUserName() {
        return mUserName;
    }

    /**
     * Reads the value from the file each time rather than using mPayWay, with 1 as the fallback
     * when nothing is stored.
     */
    public int getUserPayWay() {
        if (mContext == null) {
            return 1;
        }
        SharedPreferences sp = getSharedPreferences(mContext, mOpenId, SETTING_SP);
        return sp.getInt(KEY_USER_PAY_TYPE, 1);
    }

    public int getUidType() {
        return mUidType;
    }

    /**
     * An empty openId selects the shared file fileName. Otherwise it is "<openId>_<fileName>", for
     * example openId "abc" gives "abc_com.ss.spipe_setting". Mode 0 means private to the app.
     */
    public SharedPreferences getSharedPreferences(Context context, String openId, String fileName) {
        if (TextUtils.isEmpty(openId)) {
            return context.getSharedPreferences(fileName, 0);
        }
        return context.getSharedPreferences(openId + "_" + fileName, 0);
    }

    /**
     * Reads the shared users file directly and returns an empty string when the key is absent or
     * reading fails.
     */
    public String getLastLoginOpenId(Context context) {
        String id = "";
        try {
            SharedPreferences sp = context.getSharedPreferences(USERS_SP, 0);
            id = sp.getString(KEY_LAST_LOGIN_UID, "");

        } catch (Exception e) {
        }
        return id;
    }


    /**
     * Moves a stored session value into the WebView cookie store for the account domain, then
     * deletes it from prefs.
     */
    private void syncCookieAndRemoveFromSp(SharedPreferences sp, String session) {
        if (!StringUtils.isEmpty(session)) {
            CookieManager manager = CookieManager.getInstance();
            BasicClientCookie cookie = new BasicClientCookie("sessionid", session);
            cookie.setDomain(".account-api.example");

            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            // 30天后过期
            Date expiredDate = new Date(System.currentTimeMillis() + 2592000000L);
            cookie.setExpiryDate(expiredDate);
            cookie.setSecure(true);
            // The header repeats the expiry as a GMT date and as Max-Age 2591999 seconds, one
            // second short of 30 days, and marks the cookie Secure with Path "/".
            manager.setCookie("https://i.account-api.example/", "sessionid=" + session +
                    "; Domain=.account-api.example; expires=" + sdf.format(expiredDate) + "; Max-Age=2591999" +
                    "; Path=/; Secure");

            // Removed immediately, so the next loadData finds no session and skips this step.
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(KEY_SESSION);
            EditorCommitter.commit(editor);
        }
    }
    /**
     * Every path sends a message: success carries the response's "data" object, which may be null,
     * and handleMsg checks its type before use.
     */
    public void queryGameId() {

        Thread thread = new Thread() {
            @Override
            public void run() {

                Message message = new Message();
                try {
                    String ret = getGameIdByNet();
                    if (TextUtils.isEmpty(ret)) {
                        message.what = MSG_QUERY_GAME_ID_ERROR;
                        mHandler.sendMessage(message);
                        return;
                    }
                    JSONObject json = new JSONObject(ret);
                    String msg = json.optString("message", "");
                    if (TextUtils.equals("success", msg)) {
                        message.obj = json.optJSONObject("data");
                        message.what = MSG_QUERY_GAME_ID_SUCCESS;
                        mHandler.sendMessage(message);
                        return;
                    } else {
                        message.what = MSG_QUERY_GAME_ID_ERROR;
                    }
                } catch (Exception e) {
                    message.what = MSG_QUERY_GAME_ID_ERROR;
                }
                mHandler.sendMessage(message);
            }
        };
        new Thread(thread).start();
    }
    /**
     * Returns an empty string on any exception, which queryGameId reports as
     * MSG_QUERY_GAME_ID_ERROR.
     */
    public String getGameIdByNet() {
        RequestBuilder url = new RequestBuilder(ApiUrls.GAME_ID_URL);
        try {
            return NetworkUtils.fetchText(1024 * 200, url.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Asks the server whether the visitor account is bound and reports through
     * mVisitorHasBindListener from the main thread.
     */
    public void visitorHasBind() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                Message msg = new Message();
                try {
                    RequestBuilder url = new RequestBuilder(ApiUrls.VISITOR_BIND_URL);
                    String result = NetworkUtils.fetchText(1024 * 200, url.toString());
                    if (TextUtils.isEmpty(result)) {
                        msg.what = MSG_VISITOR_BIND_ERROR;
                        // Each failure point sends its own arg1 (10 empty body, 11 no data, 12 bad
                        // JSON, 13 other exception, 14 missing has_bound), so the listener can
                        // tell them apart; a non-zero server error_code is passed through as it
                        // is.
                        msg.arg1 = 10;
                        mHandler.sendMessage(msg);
                        return;
                    }

                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.optJSONObject("data");
                    if (data == null) {
                        msg.what = MSG_VISITOR_BIND_ERROR;
                        msg.arg1 = 11;
                        mHandler.sendMessage(msg);
                        return;
                    }

                    int errorCode = data.optInt("error_code", 0);
                    if (errorCode != 0) {
                        msg.what = MSG_VISITOR_BIND_ERROR;
                        msg.arg1 = errorCode;
                        mHandler.sendMessage(msg);
                        return;
                    }
                    // has_bound defaults to -1, so a data object without it counts as an error
                    // rather than as unbound.
                    int hasBind = data.optInt("has_bound", -1);
                    if (hasBind == -1) {
                        msg.what = MSG_VISITOR_BIND_ERROR;
                        msg.arg1 = 14;
                    } else {
                        msg.what = MSG_VISITOR_BIND_SUCCESS;
                        msg.arg1 = hasBind;
                    }
                } catch (JSONException e) {
                    msg.what = MSG_VISITOR_BIND_ERROR;
                    msg.arg1 = 12;
                } catch (Exception e) {
                    msg.what = MSG_VISITOR_BIND_ERROR;
                    msg.arg1 = 13;
                }
                mHandler.sendMessage(msg);
            }
        };

        new Thread(thread).start();
    }

    /**
     * Merges a UserInfo from message.obj into the fields, flags needUpdateData when any value
     * differs, and then saves and optionally notifies. A message whose obj is not a UserInfo saves
     * nothing and reports failure with the unknown-error string.
     */
    public void onUserInfoRefreshed(Message message, boolean notifyListeners) {
        boolean success = false;
        int prompt = ResourceLookup.getInstance().getId("string", "ss_states_fail_unknown");
        boolean needUpdateData = false;
        if (message.obj instanceof UserInfo) {
            UserInfo info = (UserInfo) message.obj;
            UserInfo.UserProfile profile = info.profile;
            // 获取用户Id
            long userId = info.userId;
            // 获取accesstoken
            String newAccessToken = info.accessToken;
            // User type 12 with no access token is treated as a sign-out; if nobody is logged in,
            // nothing changes and the call still reports failure.
            if (info.userType == 12 && TextUtils.isEmpty(newAccessToken)) {
                if (mIsLogin) {
                    // 退出登录
                    // The user's own file drops its login flag and token here, since saveData
                    // below runs with mOpenId blanked.
                    invalidateSession();
                    mIsLogin = false;
                    mUserId = DEFAULT_USER_ID;
                    mAccessToken = "";
                    mUidType = 0;
                    mUserName = "";
                    mGender = 0;
                    mScreenName = "";
                    mAvatarUrl = "";
                    mUserDescription = "";
                    mUserScore = 0;
                    // With mOpenId now empty, the saveData that follows writes to the shared
                    // settings file and records an empty last-login id.
                    mOpenId = "";
                    needUpdateData = true;
                }
            } else {
                // 准备登录
                boolean wasLogin = mIsLogin;
                // wasLogin is taken before the flag flips, so the platform loop below can tell a
                // fresh login from a refresh.
                if (!mIsLogin) {
                    mIsLogin = true;
                    needUpdateData = true;
                    try {
                        // Flushes cookies on a fresh login; any failure, such as the sync manager
                        // not being created yet, is ignored.
                        CookieSyncManager.getInstance().sync();
                    } catch (Exception e) {
                    }
                }
                if (mUserId != userId) {
                    mUserId = userId;
                    needUpdateData = true;
                }
                // token变更处理
                if (!mAccessToken.equals(info.accessToken)) {
                    mAccessToken = info.accessToken;
                    // A new token is passed to the pay manager at once so payment requests use it.
                    SSPayManager.getInstance().setAccessToken(mAccessToken);
                    needUpdateData = true;
                }
                if (mUidType != info.userType) {
                    mUidType = info.userType;
                    // Visitor accounts get a fixed placeholder mobile, which a profile's mobile
                    // below can still replace.
                    if (mUidType == 14) {
                        mMobile = "游客账号";
                    }
                    needUpdateData = true;
                }
                // mLoginId and mOpenId are never null here, so equals is safe on them; a null
                // loginId or openId from the server counts as a change.
                if (!mLoginId.equals(info.loginId)) {
                    mLoginId = info.loginId;
                    needUpdateData = true;
                }
                if (!mOpenId.equals(info.openId)) {
                    mOpenId = info.openId;
                    // Another account's verify flag comes from its own file, not the one before.
                    mUserVerified = getSharedPreferences(mContext, mOpenId, SETTING_SP).getBoolean(KEY_USER_VERIFIED, false);
                    // Other components learn the new account only when its open id differs from
                    // the current one.
                    CurrentAccount.update(mUidType, mOpenId);
                    needUpdateData = true;
                }
                if (mExpiredIn != info.expiredIn) {
                    mExpiredIn = info.expiredIn;
                    needUpdateData = true;
                }
                if (profile != null) {
                    if (!StringUtils.isEqual(mUserName, profile.userName)) {
                        mUserName = profile.userName;
                        needUpdateData = true;
                    }
                    if (!StringUtils.isEqual(mMobile, profile.mobile)) {
                        mMobile = profile.mobile;
                        needUpdateData = true;
                    }
                    if (!StringUtils.isEqual(mScreenName, profile.screenName)) {
                        mScreenName = profile.screenName;
                        needUpdateData = true;
                    }
                    if (mGender != profile.gender) {
                        mGender = profile.gender;
                        needUpdateData = true;
                    }
                    if (!StringUtils.isEqual(mUserDescription, profile.description)) {
                        mUserDescription = profile.description;
                        needUpdateData = true;
                    }
                    if (!StringUtils.isEqual(mAvatarUrl, profile.avatarUrl)) {
                        mAvatarUrl = profile.avatarUrl;
                        needUpdateData = true;
                    }
                    if (!StringUtils.isEqual(mPgcAvatarUrl, profile.pgcAvatarUrl)) {
                        mPgcAvatarUrl = profile.pgcAvatarUrl;
                        needUpdateData = true;
                    }
                    if (!StringUtils.isEqual(mPgcName, profile.pgcName)) {
                        mPgcName = profile.pgcName;
                        needUpdateData = true;
                    }

                    if (mPgcMediaId != profile.pgcMediaId) {
                        mPgcMediaId = profile.pgcMediaId;
                        needUpdateData = true;
                    }

                    // 平台绑定信息
                    for (Platform p : mAllPlatforms) {
                        p.bound = false;
                        // On a fresh login every platform's selection is reset before the
                        // profile's bindings are applied.
                        if (!wasLogin) {
                            if (p.selected || p.publishSelected) {
                                needUpdateData = true;
                            }
                            p.selected = false;
                            p.publishSelected = false;
                        }
                        Platform profilePlatform = profile.platforms.get(p.name);
                        if (profilePlatform != null) {
                            p.bound = true;
                            p.accountUserId = profilePlatform.accountUserId;
                            p.accountNickname = profilePlatform.accountNickname;
                            p.accountAvatarUrl = profilePlatform.accountAvatarUrl;
                            p.accountProfileUrl = profilePlatform.accountProfileUrl;
                            p.accountDescription = profilePlatform.accountDescription;
                            if (!wasLogin) {
                                if (!p.selected || !p.publishSelected) {
                                    needUpdateData = true;
                                }
                                // Newly bound platforms are selected for both sharing and
                                // publishing on a fresh login, except the "qzone_sns" platform.
                                if (!"qzone_sns".equals(p.name)) {
                                    p.selected = true;
                                    p.publishSelected = true;
                                }
                            }
                            // Bound platforms get expiry -1, which saveData leaves out of the
                            // stored expiry object.
                            p.expireTime = -1;
                        }
                    }
                }

                // On success the caller's arg1 becomes the value given to listeners, and the login
                // flag is set even when the values were unchanged.
                prompt = message.arg1;
                success = true;
                mIsLogin = true;
            }
        }

        // The file is rewritten only when a field differed, so repeated refreshes with the same
        // data do no disk writes.
        if (needUpdateData) {
            saveData(mContext);
        }

        // Listeners receive the original message code as the request id.
        if (notifyListeners) {
            notifyAccountListeners(message.what, success, prompt, null);
        }
    }

    /**
     * Starts the card-verify request on a new thread; the result returns through mHandler as
     * MSG_USER_CARD_ID_VERIFY_OK.
     */
    public void cardIDVerify() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                requestCardIDVerifyState();
            }
        });
        thread.start();
    }

    private void requestCardIDVerifyState() {

        RequestBuilder url = new RequestBuilder(ApiUrls.CARD_ID_VERIFY_URL);
        // Reads the open id and user type through the singleton, which is this object once init
        // has run.
        url.add("open_id", SpipeData.instance().getOpenId());
        url.add("user_type",SpipeData.instance().getUidType());
        try {
            String retStr = NetworkUtils.fetchText(1024 * 200, url.toString());
            // An empty body posts the error code, which handleMsg takes no action on; a response
            // whose message is not "success" posts nothing.
            if (TextUtils.isEmpty(retStr)) {

                mHandler.sendEmptyMessage(MSG_USER_CARD_ID_VERIFY_ERROR);
                return;
            }
            JSONObject obj = new JSONObject(retStr);
            String message = obj.optString("message");
            if ("success".equals(message)) {
                Message msg = Message.obtain();
                msg.obj = obj.optJSONObject("data");
                msg.what = MSG_USER_CARD_ID_VERIFY_OK;
                mHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates memory only; the value reaches prefs the next time saveData runs.
     */
    public void setMobile(String mobile) {
        this.mMobile = mobile;
    }


    /**
     * Runs on the main thread from handleMsg and skips null entries in the list.
     */
    private void notifyUserUpdateListeners(boolean success, int error, String message) {
        for (UserUpdateListener listener : mUpdateListeners) {
            if (listener == null) {
                continue;
            }
            listener.onUserUpdated(success, error, message);
        }
    }

}
