/*
 * A lazily created singleton that keeps the last typed mobile number in a field and in a private
 * SharedPreferences file. It also masks the logged-in phone account's number for display. The
 * prefs are fetched through SpipeData's context on every call, so that context must be set before
 * setMobile or getLastMobile.
 */
package com.ss.union.login.sdk;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ss.union.login.sdk.app.SpipeData;
import com.ss.union.network.EditorCommitter;

/**
 * Keeps the mobile number last typed on the login screens, in memory and in prefs.
 */
public class AccountManager {
    private static final String SP_NAME = "ss_login_account";
    private static final String KEY_LAST_MOBILE = "last_mobile";

    private static AccountManager instance;

    private String mobile;

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
        SharedPreferences.Editor editor = prefs().edit();
        editor.putString(KEY_LAST_MOBILE, mobile);
        EditorCommitter.commit(editor);
    }

    public String getMobile() {
        // Only the in-memory value: null in a new process until setMobile runs; getLastMobile
        // reads the stored one.
        return mobile;
    }

    public String getLastMobile() {
        return prefs().getString(KEY_LAST_MOBILE, "");
    }

    /**
     * The masked mobile of a phone account (type 12), e.g. "123****8901"; "" for anyone else.
     */
    public String getDisplayName() {
        SpipeData spipeData = SpipeData.instance();
        String mobile = spipeData.getMobile();
        if (spipeData.getUidType() != 12 || TextUtils.isEmpty(mobile)) {
            return "";
        }
        // The first four digits after three are masked, for example "12345678901" becomes
        // "123****8901".
        return mobile.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
    }

    private SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return SpipeData.instance().getContext().getSharedPreferences(SP_NAME, 0);
    }
}
