/*
 * A minimal host activity for the SDK. onCreate initialises SsGameApi with the app id and key,
 * builds four buttons and a result line in code, and wires each button to one SsGameApi call. The
 * activity forwards onResume and onPause to the SDK. Every result callback ends in show, which
 * logs the text and puts it on screen.
 */
package com.ss.union.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ss.union.game.sdk.SsGameApi;
import com.ss.union.login.sdk.StatusCallback;
import com.ss.union.sdk.pay.PayRequestData;

/**
 * The game's part: init in onCreate, onResume/onPause, and a button for each SDK call. Every
 * callback's result goes to the screen and to the log.
 */
public class GameActivity extends Activity {
    // AppId and AppKey of src/main/assets/feedata_tt.xml
    static final String APP_ID = "10001";
    static final String APP_KEY = "0123456789abcdef";
    private static final String TAG = "GameActivity";

    TextView result;
    Button login, changeAccount, pay, logout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done before the buttons are wired, so no click can reach SsGameApi before init; it is
        // given the application context rather than the activity.
        SsGameApi.init(getApplicationContext(), APP_ID, APP_KEY);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        login = addButton(root, "登录");
        changeAccount = addButton(root, "切换账号");
        pay = addButton(root, "支付");
        logout = addButton(root, "登出");
        result = new TextView(this);
        root.addView(result);
        setContentView(root);

        // One callback is shared by login and account switching, so both report success and
        // failure the same way.
        final StatusCallback status = new StatusCallback() {
            @Override
            public void onSuccess(String loginId, long userId, String openId, int userType) {
                show("login ok: openId=" + openId + " userType=" + userType);
            }

            @Override
            public void onException(Exception e) {
                show("login failed: " + e.getMessage());
            }
        };
        login.setOnClickListener(v -> SsGameApi.tryLogin(this, 1, status));
        changeAccount.setOnClickListener(v -> SsGameApi.tryChangeAccount(this, status));
        // The order id is "game" plus the current milliseconds, so two clicks in the same
        // millisecond give the same id.
        pay.setOnClickListener(v -> SsGameApi.tryPay(this,
                new PayRequestData("game" + System.currentTimeMillis(), "60 gold", 600),
                (code, message) -> show("pay: " + code + " " + message)));
        logout.setOnClickListener(v -> SsGameApi.tryLogout(
                ok -> show("logout: " + ok), true));
    }

    @Override
    protected void onResume() {
        super.onResume();
        SsGameApi.onResume(this);
    }

    @Override
    protected void onPause() {
        // The SDK hears of the pause before super.onPause, the reverse of onResume, where it is
        // told after super.onResume.
        SsGameApi.onPause(this);
        super.onPause();
    }

    private Button addButton(LinearLayout root, String text) {
        Button button = new Button(this);
        button.setText(text);
        root.addView(button);
        return button;
    }

    /**
     * This sets a TextView, so it must be called on the main thread.
     */
    void show(String text) {
        Log.i(TAG, text);
        result.setText(text);
    }
}
